/*
 * Stand-in for the platform-SWT loader library that the desktop program calls
 * before it opens its window. The real library is not served by any package
 * registry; this replacement only checks that the SWT of this platform (a
 * dependency of the build) loads, and tells when the JVM has less heap than
 * was asked for. It does not relaunch the JVM.
 */
package net.moioli.swtloader;

public class SWTLoader {

	public SWTLoader(int maxMemoryMB) {
		try {
			Class.forName("org.eclipse.swt.widgets.Display");
		} catch (Throwable e) {
			System.err.println("SWT for " + System.getProperty("os.name") + "/"
					+ System.getProperty("os.arch") + " cannot be loaded: " + e);
			System.exit(1);
		}
		long maxHeapMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		if (maxHeapMB < maxMemoryMB)
			System.err.println("Requested " + maxMemoryMB + " MB of memory, but the JVM may use only "
					+ maxHeapMB + " MB: start it with -Xmx" + maxMemoryMB + "m to get more.");
	}
}
