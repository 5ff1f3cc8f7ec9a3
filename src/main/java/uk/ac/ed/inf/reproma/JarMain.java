/*
 * Reads a memory limit from the first argument (256 if it is missing, non-numeric or below 1),
 * hands it to SWTLoader, then starts Main.
 */
package uk.ac.ed.inf.reproma;

import net.moioli.swtloader.SWTLoader;

public class JarMain {
    public static final int DEFAULT_MAX_MEMORY = 256;

	
	public static void main(String[] args) {
		int max_mem;
		try {
			max_mem = Integer.parseInt(args[0]);
		} catch (Exception e) {
			max_mem = DEFAULT_MAX_MEMORY;
		}
		if (max_mem<1) max_mem=DEFAULT_MAX_MEMORY;
		new SWTLoader(max_mem);
		Main.main(args);
		
	}
}
