package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixSingularException;
import no.uib.cipr.matrix.sparse.CompRowMatrix;
import no.uib.cipr.matrix.sparse.IterativeSolver;
import no.uib.cipr.matrix.sparse.IterativeSolverNotConvergedException;

import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

/**
 * Newton solver for one strongly connected component: each step solves a sparse Jacobian system
 * with an iterative method from the matrix library; derivatives are cached per equation and
 * variable.
 */
public class SparseNewtonModSolver extends NewtonSolver {
	private IterativeSolver solver;
	private SparseNewtonSolver.IterativeMethod iterMethod;
	
	/**
	 * Per left-hand variable, the monomial form made by the preprocessing visitor, used by the
	 * non-General differentiator.
	 */
	HashMap<Variable,ArrayList<HashMap<String,Object>>> diffCacheMonos = new HashMap<Variable,ArrayList<HashMap<String,Object>>>();
	/**
	 * Per left-hand variable, the derivative by each variable; null means a derivative found to be
	 * zero.
	 */
	HashMap<Variable,HashMap<Variable,Node>> diffCache = new HashMap<Variable,HashMap<Variable,Node>>();
	
	public void clear() {
		super.clear();
		// Both caches are keyed by Variable objects, so they must be emptied along with the parent
		// state.
		diffCacheMonos.clear();
		diffCache.clear();
	}
	public SparseNewtonModSolver() {
		this(SparseNewtonSolver.IterativeMethod.IterativeRefinement);
	}
	
	public SparseNewtonModSolver(SparseNewtonSolver.IterativeMethod iterMethod) {
		maxSteps = 100;
		this.iterMethod = iterMethod;
	}

	@Override
	protected void addEquation(String name,Node eq) throws ParseException {
		super.addEquation(name, eq);
		newCache(name);
	}
	
	public void replaceEquation(String name,Node eq) throws ParseException {
		super.replaceEquation(name, eq);
		newCache(name);
	}

	private void newCache(String name) throws ParseException {
		Variable varleft = djep.getVar(name);
		
		// Monomials are only built when the non-General differentiator will read them; otherwise
		// the list stays empty.
		diffCacheMonos.put(varleft, super.monomials(varleft));
		// A new or replaced equation starts with an empty derivative cache, so old derivatives are
		// never reused.
		diffCache.put(varleft, new HashMap<Variable,Node>());	
	}

	@Override
	protected ArrayList<HashMap<String,Object>> monomials(Variable var) {
		return diffCacheMonos.get(var);
	}

	@Override
	protected Node derivative(Variable var, Variable depvar, ArrayList<HashMap<String,Object>> monos) throws ParseException {
		HashMap<Variable,Node> diffcache = diffCache.get(var);
		// A derivative found to be zero stays cached as null.
		if(!diffcache.containsKey(depvar))
			diffcache.put(depvar, super.derivative(var, depvar, monos));
		return diffcache.get(depvar);
	}

		
	public void init(ArrayList<Variable> varscc) throws ParseException {
		super.init(varscc);
		
		// If every first evaluation is 0, no Jacobian or solver is built and doStep returns early.
		if(allZero)
			return;
		
		// The sparsity pattern comes from the nonzero derivative keys per row, so the matrix is
		// fixed to that shape.
		int[][] sparse = new int[num][];
		for (int j = 0; j < varscc.size(); j++)
			sparse[j] = Utils.toPrimitive(diff.get(j).keySet());
		matrix = new CompRowMatrix(num, num, sparse);
		solver = SparseNewtonSolver.createSolver(iterMethod, curr, tolerance);
	}

	
	
	public void doStep() throws Exception {
		super.doStep();
		
		if(allZero)
			return;
		
		DenseVector evals = new DenseVector(num);
		// for j
		for(int j=0;j<num;j++) { 
			HashMap<Integer,Node> diffmap = (HashMap<Integer,Node>) diff.get(j);
			// for k
			for (Map.Entry<Integer, Node> entry : diffmap.entrySet()) {
				Double value = (Double) djep.evaluate((Node) entry.getValue());
				// Entries are stored negated, so the matrix holds I - J(f).
				matrix.set(j,entry.getKey().intValue(),-value.doubleValue());
			}
		}
		for (int j = 0; j < num; j++)
	    {
	    	Double v = (Double) djep.evaluate((Node) eqs.get(varscc.get(j)));
	    	evals.set(j,v.doubleValue());
	    }
		
		
	    // new curr
		evals.add(-1,prev);
		try {
			// Solves (I - J)·delta = f(prev) - prev, with curr as start value and result.
			solver.solve(matrix,evals,curr);
		} catch(IterativeSolverNotConvergedException exp) {
			throw new Exception("Iterative solver failed to converge");
		} catch(MatrixSingularException exp) {
			throw new Exception("Singular Jacobian matrix encountered!");
		}
		// Newton update: curr = prev + delta.
		curr.add(prev);
		
		for(int j=0;j<varscc.size();j++) {
			Variable var = (Variable) varscc.get(j);
			var.setValue(curr.get(j));
		}
	}
	public String getName() {
		StringBuilder name = new StringBuilder("Sparse Newton(mod)");
		SparseNewtonSolver.appendMethod(name, iterMethod);
		name.append((decompose ? "(dep)" : "(nodep)"));
		return name.toString();
	}
}
