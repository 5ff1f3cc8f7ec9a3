/*
 * Newton solver for the fixed-point system x = f(x) of one group of variables, solving a sparse
 * linear system with an iterative method each step. init does not call the parent's init: it
 * evaluates the start values, builds the derivative rows through initDiff with caches per
 * equation, and lays out a CompRowMatrix from each row's nonzero columns. doStep evaluates those
 * derivatives into the matrix, solves, and writes the new values back into the parser variables.
 */
package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.SimpleNode;
import org.nfunk.jep.Variable;

public class SparseNewtonModSolver extends NewtonSolver {
	private IterativeSolver solver;
	private SparseNewtonSolver.IterativeMethod iterMethod;
	
	/**
	 * Per left-hand variable, the monomial lists from diffPreprocessVisitor, filled only when
	 * differentiatorType is not General.
	 */
	HashMap<Variable,ArrayList<HashMap<String,Object>>> diffCacheMonos = new HashMap<Variable,ArrayList<HashMap<String,Object>>>();
	/**
	 * Per equation variable, derivative nodes by dependency; a stored null means the derivative
	 * was a constant below tolerance, which keeps it out of the matrix without differentiating it
	 * again.
	 */
	HashMap<Variable,HashMap<Variable,Node>> diffCache = new HashMap<Variable,HashMap<Variable,Node>>();
	
	public void clear() {
		super.clear();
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

	private int[] toPrimitive(Set<Integer> vec) {
		int[] arr = new int[vec.size()];
		int i = 0;		   
		for(Integer col : vec) {
			arr[i++] = col;
		}
		return arr;
	}
	
	@Override
	protected void addEquation(String name,Node eq) throws ParseException {
		super.addEquation(name, eq);
		
		ArrayList<HashMap<String,Object>> monos = new ArrayList<HashMap<String,Object>>();
		if(differentiatorType != DifferentiatorType.General)
			eq.jjtAccept(diffPreprocessVisitor, monos);
		Variable varleft = djep.getVar(name);
		
		// Fresh cache entries replace any from an earlier equation with the same name, so
		// derivatives are recomputed from the new tree.
		diffCacheMonos.put(varleft, monos);
		diffCache.put(varleft, new HashMap<Variable,Node>());	
	}
	
	public void replaceEquation(String name,Node eq) throws ParseException {
		super.replaceEquation(name, eq);
		
		ArrayList<HashMap<String,Object>> monos = new ArrayList<HashMap<String,Object>>();
		if(differentiatorType != DifferentiatorType.General)
			eq.jjtAccept(diffPreprocessVisitor, monos);
		Variable varleft = djep.getVar(name);
		
		diffCacheMonos.put(varleft, monos);
		diffCache.put(varleft, new HashMap<Variable,Node>());	
	}

		
	protected void initDiff() throws ParseException {
		startWatch("diff");
		Differentiator diffm = new Differentiator(djep);
		
		diff.clear();
		
		// Must run after init has set num and varscc; dependencies maps each SCC variable to its
		// index, and variables outside the SCC get none, so they add no column.
		HashMap<Variable,Integer> dependencies = new HashMap<Variable,Integer>();
		for(int i = 0;i<num;i++)
			dependencies.put(varscc.get(i), i);

		ASTConstant negOne = new ASTConstant(0);
		negOne.setValue(-1D);
		
		startWatch("diff");
		for(int i=0;i<varscc.size();i++) {
			Variable var = varscc.get(i);
			HashMap<Integer,Node> eqdiff = new HashMap<Integer,Node>();
						
			HashSet<Variable> dependent = new HashSet<Variable>();
			Node tree = eqs.get(var);
			tree.jjtAccept(new EnumVariablesVisitor(), dependent);
			HashMap<Variable,Node> diffcache = diffCache.get(var);
			ArrayList<HashMap<String,Object>> monos = diffCacheMonos.get(var);
			for(Iterator<Variable> iter = dependent.iterator();iter.hasNext();) {
				Variable depvar = iter.next();
				Integer d = dependencies.get(depvar);
				if(d == null) // does not depend (var not in SCC)
					continue;
				
				Node dnode;
				
				if(diffcache.containsKey(depvar)) 
					dnode = diffcache.get(depvar);
				else {
					if(differentiatorType == DifferentiatorType.General) {
						dnode = djep.simplify(djep.differentiate(tree, depvar.getName()));
					} else
						dnode = diffm.differentiate(monos,depvar.getName());
					// With tolerance 1E-8, for example, a constant derivative of 1E-12 counts as
					// zero.
					if(dnode.getClass() == ASTConstant.class && Math.abs((((Double) ((ASTConstant) dnode).getValue()).doubleValue())) < tolerance) {
						dnode = null;
					}	
					diffcache.put(depvar, dnode);
				}
			
				if(dnode != null) 
					eqdiff.put(d, dnode);
			}
			// if -1*diff isnt zero
			Node d = diffcache.get(var);
			
			// The diagonal is ∂f_i/∂x_i − 1, or just −1 when the equation lacks x_i or its
			// derivative was dropped, so every row has a diagonal entry and is a row of the
			// Jacobian of f(x) − x.
			if(d != null) {
				ASTFunNode root = new ASTFunNode(0);
				root.setOperator(djep.getOperatorSet().getAdd());
				root.jjtAddChild(negOne, 0);
				root.jjtAddChild(d, 1);
				d = root;
			} else
				d = negOne;
			
			eqdiff.put(i, d);
			diff.add(eqdiff);
		}
		stopWatch("diff");
	}
	/**
	 * Evaluates every equation once with the variables' present values to get the start vector; if
	 * all results are exactly 0 no derivatives, matrix or solver are built, and doStep skips its
	 * solve.
	 */
	public void init(ArrayList<Variable> varscc) throws ParseException {
		num = varscc.size();
		steps = 0;
		prev = new DenseVector(num).zero();
		curr = new DenseVector(num).zero();
		this.varscc = varscc;
		
		allZero = true;
		for(int j=0;j<varscc.size();j++) {
			Variable var = varscc.get(j);
			Double val = (Double) djep.evaluate(eqs.get(var));
			var.setValue(val);
			curr.set(j, val.doubleValue());
			
			if(val.doubleValue() != 0)
				allZero = false;
		}
		
		if(allZero)
			return;
		
		initDiff();
		
		int[][] sparse = new int[num][];
		for (int j = 0; j < varscc.size(); j++)
			sparse[j] = toPrimitive(diff.get(j).keySet());
		matrix = new CompRowMatrix(num, num, sparse);
		// Construct the iterative solver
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
	    
	    // The monitor stops after 100000 iterations, accepts a residual below tolerance relatively
	    // or absolutely, and treats residual growth by a factor of 1000 as divergence.
	    solver.setIterationMonitor(new DefaultIterationMonitor(100000,
				tolerance, tolerance, 1000));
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
				// Storing the negated derivative makes the matrix I − J, where J is the Jacobian
				// of f.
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
		// This solves (I − J)·Δ = f(x) − prev with curr as the starting guess, and adding prev
		// gives the new values. For x = 0.5x + 1 with variables and prev at 0, I − J = 0.5 and f =
		// 1, so Δ = 2 and the step lands on the fixed point 2.
		try {
			solver.solve(matrix,evals,curr);
		} catch(IterativeSolverNotConvergedException exp) {
			throw new Exception("Iterative solver failed to converge");
		} catch(MatrixSingularException exp) {
			throw new Exception("Singular Jacobian matrix encountered!");
		}
		curr.add(prev);
		
		// The variables are updated only after the solve, so every evaluation in this step used
		// the values from before it.
		for(int j=0;j<varscc.size();j++) {
			Variable var = varscc.get(j);
			var.setValue(curr.get(j));
		}
	}
	/**
	 * For example, the default method with decompose set gives Sparse Newton(mod)(IR)(dep).
	 */
	public String getName() {
		StringBuilder name = new StringBuilder("Sparse Newton(mod)");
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
		name.append((decompose ? "(dep)" : "(nodep)"));
		return name.toString();
	}
}
