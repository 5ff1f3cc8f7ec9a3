/*
 * Newton solver for x = f(x) over one group of variables that takes its derivative rows from
 * NewtonSolver and adds the sparse linear solve. init lays out a CompRowMatrix from the nonzero
 * columns of those rows and creates an iterative solver. Each doStep fills the matrix, solves for
 * the change from prev and stores the new values in the variables.
 */
package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixSingularException;
import no.uib.cipr.matrix.sparse.BiCG;
import no.uib.cipr.matrix.sparse.BiCGstab;
import no.uib.cipr.matrix.sparse.CG;
import no.uib.cipr.matrix.sparse.CGS;
import no.uib.cipr.matrix.sparse.CompRowMatrix;
import no.uib.cipr.matrix.sparse.DefaultIterationMonitor;
import no.uib.cipr.matrix.sparse.IR;
import no.uib.cipr.matrix.sparse.IterativeSolver;
import no.uib.cipr.matrix.sparse.IterativeSolverNotConvergedException;
import no.uib.cipr.matrix.sparse.QMR;

import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

public class SparseNewtonSolver extends NewtonSolver {
	private IterativeSolver solver;
	private IterativeMethod iterMethod;
	
	/**
	 * Chooses the iterative method; each constant maps to one solver class in createSolver and one
	 * tag in appendMethod.
	 */
	public static enum IterativeMethod {
	    BiConjugateGradient, BiConjugateGradientStabilized,
	    IterativeRefinement, ConjugateGradients, ConjugateGradientsSquared,
	    QuasiMinimalResidual
	}
	
	public SparseNewtonSolver() {
		this(IterativeMethod.IterativeRefinement);
	}
	
	/**
	 * Newton steps are capped at 100 by default; SolversComparator raises this to 20000 with
	 * setMaxSteps.
	 */
	public SparseNewtonSolver(IterativeMethod iterMethod) {
		maxSteps = 100;
		this.iterMethod = iterMethod;
	}

	public void init(ArrayList<Variable> varscc) throws ParseException {
		super.init(varscc);
		// Nothing to build when every first value is 0: the parent made no diff.
		if(allZero)
			return;
		
		int[][] sparse = new int[num][];
		for (int j = 0; j < varscc.size(); j++)
			sparse[j] = Utils.toPrimitive(diff.get(j).keySet());
		// Each row keeps only its nonzero derivative columns; an index missing from diff is never
		// stored in the matrix.
		matrix = new CompRowMatrix(num, num, sparse);
		// Construct the iterative solver
		solver = createSolver(iterMethod, curr, tolerance);
	}

	/**
	 * Constructs the iterative solver of the method, with curr as the template of its work space.
	 * LinearSparseEvlaNia solves with it too.
	 */
	static IterativeSolver createSolver(IterativeMethod iterMethod, DenseVector curr, double tolerance) {
		IterativeSolver solver = null;
	    switch (iterMethod) {
	    case BiConjugateGradient:
	        solver = new BiCG(curr);
	        break;
	    case BiConjugateGradientStabilized:
	        solver = new BiCGstab(curr);
	        break;
	    case IterativeRefinement:
	        solver = new IR(curr);
	        break;
	    case ConjugateGradients:
	        solver = new CG(curr);
	        break;
	    case ConjugateGradientsSquared:
	        solver = new CGS(curr);
	        break;
	    case QuasiMinimalResidual:
	        solver = new QMR(curr);
	        break;
	    }
	    
	    // The tolerance in effect when init runs is fixed into this monitor, with 100000
	    // iterations at most and divergence at a factor of 1000.
	    solver.setIterationMonitor(new DefaultIterationMonitor(100000,
				tolerance, tolerance, 1000));
	    return solver;
	}

	
	
	public void doStep() throws Exception {
		super.doStep();
		
		if(allZero)
			return;
		
		DenseVector evals = new DenseVector(num);
		// for j
		for(int j=0;j<num;j++) { 
			HashMap<Integer,Node> diffmap = diff.get(j);
			// for k
			for (Map.Entry<Integer, Node> entry : diffmap.entrySet()) {
				Double value = (Double) djep.evaluate(entry.getValue());
				// Each entry is the negated value of its derivative expression at the current
				// variable values.
				matrix.set(j,entry.getKey().intValue(),-value.doubleValue());
			}
		}
		for (int j = 0; j < num; j++)
	    {
	    	Double v = (Double) djep.evaluate(eqs.get(varscc.get(j)));
	    	evals.set(j,v.doubleValue());
	    }
		
		
	    // new curr
		evals.add(-1,prev);
		// Solves for the change from prev, using curr as the starting guess, then adds prev back
		// so that curr holds absolute values.
		try {
			solver.solve(matrix,evals,curr);
		} catch(IterativeSolverNotConvergedException exp) {
			// Solver failures are rethrown as plain Exceptions with a message naming the cause.
			throw new Exception("Iterative solver failed to converge");
		} catch(MatrixSingularException exp) {
			throw new Exception("Singular Jacobian matrix encountered!");
		}
		curr.add(prev);
		
		for(int j=0;j<varscc.size();j++) {
			Variable var = varscc.get(j);
			var.setValue(curr.get(j));
		}
	}
	/**
	 * For example, BiConjugateGradient with decompose unset gives Sparse Newton(BiCG)(nodep).
	 */
	public String getName() {
		StringBuilder name = new StringBuilder("Sparse Newton");
		appendMethod(name, iterMethod);
		name.append((decompose ? "(dep)" : "(nodep)"));
		return name.toString();
	}

	/**
	 * Appends the short name of the iterative method in brackets, e.g. "(BiCG)".
	 */
	static void appendMethod(StringBuilder name, IterativeMethod iterMethod) {
		switch(iterMethod) {
		    case BiConjugateGradient: 
		    	name.append("(BiCG)");
		    break;
		    case BiConjugateGradientStabilized:
		        name.append("(BiCGstab)");
		    break;
		    case IterativeRefinement:
		        name.append("(IR)");
		    break;
		    case ConjugateGradients:
		        name.append("(CG)");
		    break;
		    case ConjugateGradientsSquared:
		        name.append("(CGS)");
		    break;
		    case QuasiMinimalResidual:
		        name.append("(QMR)");
		    break;
		}
	}
}
