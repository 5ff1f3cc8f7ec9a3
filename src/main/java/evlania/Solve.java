/*
 * Reads each file named on the command line as lines of the form name = expression and feeds every
 * equation to each solver in the list, which here holds only a LinearDenseEvlaNia. It then solves
 * once per tolerance in epss and writes the solver's statistics to a separate .sol file. A missing
 * input file is reported and skipped. A line without '=' throws an Exception that none of the
 * catch clauses handle, so it leaves main.
 */
package evlania;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Vector;

import org.nfunk.jep.ParseException;

public class Solve {
	
	public static double epsilon = 1E-8;
	
	public static void main(String args[]) throws Exception{
		try {
			for(int i=0;i<args.length;i++) {
				Vector solvers = new Vector();
				
				InputStreamReader instream = null;
				try {
					instream = new InputStreamReader(new FileInputStream(args[i]));
					System.out.println("Parsing file " + args[i] + "...");
				} catch(FileNotFoundException fnfe) {
					System.out.println("File "+args[i]+" not found! Skipping...");
					continue;
				}
				
				String str;
				solvers.add(new LinearDenseEvlaNia());
				try (BufferedReader br = new BufferedReader(instream)) {
				while ((str = br.readLine()) != null) {
					if("".equals(str) || "\n".equals(str)) { 
						continue;
					}
					
					// Only the first '=' splits the line, so a = b = c yields name a and
					// expression ' b = c'; the name is trimmed but the expression is not.
					int ind = str.indexOf("=");
					if(ind == -1) {
						throw new Exception("No equal sign in the equation: "+str+"\n");
					}
					// parse
					String varname = str.substring(0, ind).trim();
					String varval = str.substring(ind+1,str.length());
					Iterator iter = solvers.iterator();
					
					while(iter.hasNext()) {
						AbstractSolver solver = (AbstractSolver) iter.next();
						solver.addEquation(varname, varval);
						
					}
				}// while eqs
				}
				double epss[] = { 1E-8 };
				for(Iterator iter = solvers.iterator();iter.hasNext();) {
					AbstractSolver solver = (AbstractSolver) iter.next();
					for(int z=0;z<epss.length;z++) {
						epsilon = epss[z];
						solver.setTolerance(epsilon);
						// For input eqs.txt and tolerance 1E-8 this is eqs.txt-<solver
						// name>-1.0E-8.sol.
						String solname = args[i]+"-"+solver.getName()+"-"+epsilon+".sol";
						File f = new File(solname);
						System.out.println("Creating file "+solname);
						PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
						
						Runtime.getRuntime().gc();
						
						solver.setOutputStream(out);
						long time = 0;
						// Any exception from solve is printed and the summary line is still
						// written, with time left at 0.
						try {
							time = solver.solve();
						} catch(Exception e) {
							e.printStackTrace();
							System.out.println("Maximum number of steps reached");
						}
						out.println(solver.getName()+" SCCs: "+solver.getNumSCCs()+" maxSCC: "+solver.getMaxSCC()+" all steps: "+solver.getSumIter()+" maxsteps: "+solver.getMaxIter()+" for SCC size "+solver.getMaxIterSCC()+ " time: "+Stopwatch.toSeconds(time));
						
						out.close();
					}
				}
			}
		} catch(FileNotFoundException fexp) {
			fexp.printStackTrace();
		} catch(IOException ioexp) {
			ioexp.printStackTrace();
		} catch(ParseException pexp) {
			pexp.printStackTrace();
		}
	}
}
