/*
 * Benchmarks a GaussSeidelSolver and a SparseNewtonSolver on every file named on the command line,
 * once per tolerance in epsilons. For each tolerance it appends a LaTeX longtable to a runs file,
 * with one row per input file holding variable and SCC counts and, per solver, time and iteration
 * counts or an error cell. Afterwards average times per solver go to a sol file and to one avg
 * file per solver, all opened for appending.
 */
package evlania;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.nfunk.jep.ParseException;

public class SolversComparator {
	
	static double epsilons[] = { 1E-8 };
	
    /**
     * Parses name = expression lines from filename into solver, splitting at the first '='; blank
     * lines are skipped and a line without '=' throws a plain Exception.
     */
    public static void readInEqs(AbstractSolver solver,String filename) throws IOException,ParseException,Exception{
        InputStreamReader instream = new InputStreamReader(new FileInputStream(filename));
        System.out.println("Parsing file " + filename + "...");
	    
        try (BufferedReader br = new BufferedReader(instream)) {
        String str;
        while ((str = br.readLine()) != null) {
			if("".equals(str) || "\n".equals(str)) { 
				continue;
			}
			
			int ind = str.indexOf("=");
			if(ind == -1) {
				throw new Exception("No equal sign in the equation: "+str+"\n");
			}
			// parse
			String varname = str.substring(0, ind).trim();
			String varval = str.substring(ind+1,str.length());
			solver.addEquation(varname, varval);
		}
        }
    }
	public static void main(String args[]) {
		try {
			if(args.length == 0) {
				System.out.println("No test files specified!!!");
				return;
			}
			for(int z=0;z<epsilons.length;z++) {
				Vector solvers = new Vector();
				HashMap alltimes = new HashMap();
				
				String prefix;
				// The prefix is the first argument cut before its last '-', so grid-50.eq gives
				// grid and the table file runs(1.0E-8)_grid.txt.
				if(args[0].lastIndexOf('-') != -1)
					prefix = args[0].substring(0, args[0].lastIndexOf('-'));
				else
					prefix = args[0];
				solvers.add(new GaussSeidelSolver().setPrintErrorPerSteps(0));
				solvers.add(new SparseNewtonSolver().setPrintErrorPerSteps(0));
				
				// Each solver object is the key of its own Stopwatch, so the same instances must
				// be reused for every input file.
				Iterator iter = solvers.iterator();
				while(iter.hasNext())
					alltimes.put((AbstractSolver) iter.next(),  new Stopwatch());
				PrintStream runstream = null;
				String runsName = "runs("+epsilons[z]+")_"+prefix+".txt";
				runstream = new PrintStream(new BufferedOutputStream(new FileOutputStream(runsName,true)));
				
				
				
				// Every solver gets a right-aligned and a left-aligned column joined by a literal
				// dot, which is why its time is later printed with the '.' turned into the '&'
				// column separator.
				runstream.print("\\begin{longtable}{|c|c|c|c|");
				iter = solvers.iterator();
				while(iter.hasNext()) {
					AbstractSolver solver = (AbstractSolver) iter.next();
					runstream.print("r@{.}l|");
				}
					
				runstream.println("}\\hline");
				runstream.print("name & vars & SCCs & maxSCC");
				iter = solvers.iterator();
				while(iter.hasNext()) {
					AbstractSolver solver = (AbstractSolver) iter.next();
					runstream.print(" & \\multicolumn{2}{c|}{"+solver.getName()+"}");
				}
					
				runstream.println("\\endhead \\hline");
				
				runstream.close();
				Runtime.getRuntime().gc();
				for(int i=0;i<args.length;i++) {
		        	runsName = "runs("+epsilons[z]+")_"+prefix+".txt";
		        	// The row starts with the file name up to its first '.'; a name without a dot
		        	// is written whole.
		        	try (FileOutputStream row = new FileOutputStream(runsName,true)) {
		        		row.write((args[i].indexOf('.') == -1 ? args[i] : args[i].substring(0, args[i].indexOf('.'))).getBytes());
		        	}
							
					runstream.close();
				
					// Only the first solver that reaches its table output in this row writes the
					// vars, SCCs and maxSCC cells, taken from that solver.
					boolean firstRun = true;
					iter = solvers.iterator();
					while(iter.hasNext()) {
						AbstractSolver solver = (AbstractSolver) iter.next();	
						try {
							solver.clear();
							
							System.out.println("Mem before "+Runtime.getRuntime().freeMemory());
							Runtime.getRuntime().gc();
							System.out.println("Mem after "+Runtime.getRuntime().freeMemory());
							
							readInEqs(solver,args[i]);
							solver.setTolerance(epsilons[z]);
							solver.setCoverganceCriteria(AbstractSolver.ConverganceCriteria.Relative);
							
							solver.setMaxSteps(20000);
							
							// Per-step output goes to a NullOutputStream, so only the console
							// summary and the table cells record the run.
							PrintStream solstream = new PrintStream(new NullOutputStream());
							solver.setOutputStream(solstream);
							// Only a successful solve adds its time to the solver's Stopwatch; a
							// failed one jumps to the catch below and adds nothing.
							long time = solver.solve(); 
							((Stopwatch) alltimes.get(solver)).add(time);
							System.out.println(solver.getName()+" SCCs: "+solver.getNumSCCs()+" maxSCC: "+solver.getMaxSCC()+" all steps: "+solver.getSumIter()+" maxsteps: "+solver.getMaxIter()+" for SCC size "+solver.getMaxIterSCC()+ " time: "+Stopwatch.toSeconds(time));
							
							solstream.close();
							String tablename = "runs("+epsilons[z]+")_"+prefix+".txt";
							runstream = new PrintStream(new BufferedOutputStream(new FileOutputStream(tablename,true)));
							if(firstRun) {
								runstream.print(" & "+solver.vars.size()+" & "+solver.getNumSCCs()+" & "+solver.getMaxSCC());
								firstRun = false;
							}

							runstream.print(" & ");
							// If toSeconds gives 2.31, the cell becomes 2&31 followed by
							// (getSumIter,getMaxSCCIter)[getMaxIterSCC(getMaxIter)].
							runstream.print(Stopwatch.toSeconds(time).replace('.', '&'));
							runstream.print("("+solver.getSumIter()+","+solver.getMaxSCCIter()+")["+solver.getMaxIterSCC()+"("+solver.getMaxIter()+")]");
							runstream.close();
						} catch(Exception e) {
							// Any failure, including a missing input file or a line without '=',
							// becomes an error cell spanning the solver's two columns, so the next
							// solver and file still run.
							e.printStackTrace();
							String tablename = "runs("+epsilons[z]+")_"+prefix+".txt";
							runstream = new PrintStream(new BufferedOutputStream(new FileOutputStream(tablename,true)));
							if(firstRun) {
								// On failure the vars, SCCs and maxSCC cells are written as far as
								// the solver got, so the row keeps one entry per column.
								runstream.print(" & "+solver.vars.size()+" & "+solver.getNumSCCs()+" & "+solver.getMaxSCC());
								firstRun = false;
							}
							
							runstream.print(" & ");
							runstream.print("\\multicolumn{2}{c}{\\bf error!}");	
							runstream.close();
						}
					}
					String tablename = "runs("+epsilons[z]+")_"+prefix+".txt";
					try (FileOutputStream row = new FileOutputStream(tablename,true)) {
						// These bytes end the row with a space, two backslashes and a newline, the
						// LaTeX row terminator.
						row.write(new byte[] {' ','\\','\\','\n'});
					}
							
					runstream.close();
				}
				String solsName = "sol("+epsilons[z]+")_"+prefix+".txt";
				PrintStream solstream = new PrintStream(new BufferedOutputStream(new FileOutputStream(solsName,true)));
				iter = solvers.iterator();
				while(iter.hasNext()) {
					AbstractSolver solver = (AbstractSolver) iter.next();	
					
					// The average covers only the runs added to this solver's Stopwatch across all
					// input files.
					solstream.println(solver.getName()+" runs: "+((Stopwatch) alltimes.get(solver)).getRuns()+" avg. time: "+((Stopwatch) alltimes.get(solver)).averageInSeconds());
				}
				solstream.close();
				
				iter = solvers.iterator();
				while(iter.hasNext()) {
					AbstractSolver solver = (AbstractSolver) iter.next();
					String avgName = "avg"+solver.getName()+"-"+epsilons[z]+".txt";
					solstream = new PrintStream(new BufferedOutputStream(new FileOutputStream(avgName,true)));
					solstream.println("#"+solver.getName()+" eps: "+epsilons[z]+" runs: "+((Stopwatch) alltimes.get(solver)).getRuns());
					// The variable count written here is that of whatever equations the solver
					// held after the last input file.
					solstream.println(solver.vars.size()+" "+((Stopwatch) alltimes.get(solver)).averageInSeconds());
					solstream.close();
				}
			}
			
				
		} catch(FileNotFoundException fexp) {
			fexp.printStackTrace();
		} catch(IOException ioexp) {
			ioexp.printStackTrace();
		}
	}
}
