package evlania;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.uib.cipr.matrix.DenseVector;

import org.lsmp.djep.djep.DJep;
import org.lsmp.djep.xjep.TreeUtils;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

/**
 * This class can solve a step using an {@link AbstractSolver} and 
 * alters the choosen strategies situated at an OR node using a 
 * {@link StgImprovement} method.
 * Unless the least fixed point is returned, the solution set
 * can only be guranteed if a strategy between all possible game plays
 * which is not contained by the game can be found. Often, 
 * this is automaticlly the case since the game of strategies
 * is symmetric. This way, in the beginning of the algorithmus,
 * the first nodes with observed strategie has both negative
 * and positive values and after the order has changed, there
 * are values on both sides so that a new strategy can 
 * be picked.
 * For example, when two strategie are compareed, the following is accepted:
 * -1 0              -1  1 0  1
 *  0 1		 =>		 0 -1 -1 1
 *                     -1  1 0  1
 *                      0  1 1 -1
 * @see StgImprovement
 * @see AbstractSolver
 */
public class StgImprovementSolver extends AbstractSolver {

	/**
	 * Creates a new {@link StgImprovementSolver}.
	 * Both parameters are not allowed to be null! 
	 * @param solver the underlying solver
	 * @param improver the strategy improver
	 */
	public StgImprovementSolver(AbstractSolver solver, StgImprovement improver) {
		// djep is the field inherited from AbstractSolver, so the inner solver and the improver
		// evaluate in the same parser context as this one.
		solver.setDJep(djep);
		improver.setDJep(djep);
		// Output of the inner solver is discarded so that only this solver reports progress.
		solver.setOutputStream(new PrintStream(new NullOutputStream()));
		this.solver = solver;
		this.improver = improver;
		playerNodes = new HashMap<Variable, Node[]>();
	}

	protected void checkEquationSystem() throws Exception {
		// nothing to be done: the underlying solver is check anyway
	}
	
	public void clear()
	{
		super.clear();
		// After super.clear the parser context may be a new one, so it is handed on again to both
		// parts.
		solver.setDJep(djep);
		improver.setDJep(djep);
		solver.setOutputStream(new PrintStream(new NullOutputStream()));
		playerNodes = new HashMap<Variable, Node[]>();
	}
		
	public String getName() {
		return improver.getName()+"("+solver.getName()+")";
	}

	/**
	 * Implementes the iteration scheme of the solver. In short, one step is:
	 * 1) do one step of the underlying solver
	 * 2) iterate over all nodes with strategies and appraoch the strategy provided by the improver
	 * 3) make all nodes with convergence
	 */
	public void doStep() throws Exception {
		// The underlying solver runs to its own fixed point with the strategies fixed, before any
		// node values are compared.
		super.doStep();
		// calculate values for all single strategies
		solver.solve();
		improver.stgPickingStart();
		// The improver must see every strategic node between stgPickingStart and stgPickingStop,
		// because hasChanged compares against the snapshot taken at the start.
		for (Map.Entry<Variable, Node[]> e : playerNodes.entrySet())
		{
			Variable v = e.getKey();
			Node[] possibleNodes = e.getValue();
			improver.considerNode(v.getName());
			for (int j = 0 ; j < possibleNodes.length ; ++j)
			{
				Node altered = possibleNodes[j];
				// Each alternative child is evaluated against the variable values the inner solver
				// has just reached.
				Double val = (Double) djep.evaluate(altered);
				improver.considerStrategy(j, val);
			}
		}
		improver.stgPickingStop();
		
		// update strategies if necessary
		boolean strategyChanged = false;
		// Equations are only swapped after all nodes have been judged, so no evaluation above sees
		// a half-updated system.
		for (Map.Entry<Variable, Node[]> e : playerNodes.entrySet())
		{
			Variable v = e.getKey();
			if (improver.hasChanged(v.getName())) {
				Node[] possibleNodes = e.getValue();
				solver.replaceEquation(v.getName(), possibleNodes[improver.getNewStrategy()]);
				// Seeds the variable with the value found for the new strategy, so the inner
				// solver starts close to it.
				v.setValue(improver.getNewValue());
				strategyChanged = true;
			}
		}

		// update for steps
		for (int i = 0; i < num; ++i)
		{
			// annähern
			curr.set(i, ((Double) varscc.get(i).getValue()).doubleValue());
			// prev only follows curr in a step where no strategy changed, so convergence is only
			// checked with strategies stable.
			if (!strategyChanged)
			{
				// This shares the vector instead of copying it.
				prev = curr;
			}
		}
	}

	protected void init(ArrayList<Variable> varscc) throws ParseException {
		num = varscc.size();
		steps = 0;
		prev = new DenseVector(num).zero();
		curr = new DenseVector(num).zero();
		this.varscc = varscc;
		// At the very beginning, for all OR nodes, we randomly pick a strategy
		// and put it into the framework.
		playerNodes.clear();
		improver.clear();
		solver.clearEquations();
		for (int i = 0; i < varscc.size() ; ++i) {
			Variable v = varscc.get(i);
			//Then get the node of the expr:
			//The node for the current expression of one of the variables
			Node nExp = eqs.get(v);
			String name = v.getName();
			if (improver.isStrategic(nExp)) {
				// Each child of a strategic node is one selectable alternative; the index into
				// this array is the strategy number.
				Node[] possibleNodes = TreeUtils.getChildrenAsArray(nExp);
				// TODO there are different ways of choosing
				// a beginning strategy
				int choosen = improver.addPlayerNode(name, possibleNodes.length);
				playerNodes.put(v, possibleNodes);
				// Replaces the expressions: 
				solver.addEquation(name, possibleNodes[choosen]);
			} else {
				solver.addEquation(name, nExp);
			}
		}
		// The inner solver is initialised only after all equations have been registered.
		solver.init(varscc);
	}

	@Override
	public void replaceEquation(String name, Node equation) throws ParseException {
		super.replaceEquation(name, equation);
		Variable v = djep.getVar(name);
		// The old alternatives are dropped first, so a node that stops being strategic is no
		// longer offered to the improver.
		playerNodes.remove(v);
		if (improver.isStrategic(equation)) {
			Node[] possibleNodes = TreeUtils.getChildrenAsArray(equation);
			// TODO there are different ways of choosing
			// a beginning strategy
			int choosen = improver.replacePlayerNode(name, possibleNodes.length);
			playerNodes.put(v, possibleNodes);
			// Replaces the expressions: 
			solver.replaceEquation(name, possibleNodes[choosen]);
		} else {
			solver.replaceEquation(name, equation);
		}
	}

	@Override
	public AbstractSolver setPrintErrorPerSteps(int n) {
		solver.setPrintErrorPerSteps(n);
		return this;
	}

	@Override
	public void setTolerance(double epsilon) {
		// The tolerance is passed to both the inner solver and this one so their convergence tests
		// agree.
		solver.setTolerance(epsilon);
		super.setTolerance(epsilon);
	}
	
	protected void setDJep(DJep djep)
	{
		super.setDJep(djep);
		solver.setDJep(djep);
		improver.setDJep(djep);
	}

	/**
	 * The underlying solver to solve the system
	 * with given strategie deterministly.
	 */
	private AbstractSolver solver;
	/**
	 * The strategie improver that suggrest which strategy
	 * is best.
	 */
	private StgImprovement improver;
	/**
	 * For all nodes with strategie, we remember which they are.
	 */
	private HashMap<Variable, Node[]> playerNodes;
}
