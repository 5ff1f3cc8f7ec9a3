package evlania;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import no.uib.cipr.matrix.DenseVector;

import org.lsmp.djep.djep.DJep;
import org.lsmp.djep.xjep.function.Max;
import org.lsmp.djep.xjep.function.Min;
import org.lsmp.djep.xjep.function.SumType;
import org.nfunk.jep.EvaluatorI;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;
import org.nfunk.jep.function.CallbackEvaluationI;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * Base of every solver of an equation system x = f(x), one equation <code>name = expression</code>
 * a variable. solve() splits the system into strongly connected components of its dependency graph
 * and solves them one after another, each by calling doStep of the subclass until the convergence
 * criterion holds.
 */
public abstract class AbstractSolver {

	public static enum ConverganceCriteria {
		Absolute, Relative, Iterations
	}

	public static enum DifferentiatorType {
		General, NormalFormPolynomials
	}

	/**
	 * The parser context that holds the variables and their values.
	 */
	protected DJep djep = newDJep();
	/**
	 * The equation of each variable.
	 */
	protected HashMap<Variable, Node> eqs = new HashMap<Variable, Node>();
	/**
	 * The variables with an equation, in the order they were added.
	 */
	protected ArrayList<Variable> vars = new ArrayList<Variable>();
	/**
	 * The variables of the component being solved; index i is row i of curr and prev.
	 */
	protected ArrayList<Variable> varscc;
	protected int num;
	protected long steps;
	/**
	 * The values of the component before and after the current step.
	 */
	protected DenseVector prev, curr;
	protected PrintStream out = System.out;
	protected double tolerance = 1E-8;
	protected long maxSteps = 10000;
	protected boolean decompose = true;
	protected ConverganceCriteria converganceCriteria = ConverganceCriteria.Absolute;
	protected DifferentiatorType differentiatorType = DifferentiatorType.General;
	protected DiffPreprocessVisitor diffPreprocessVisitor = new DiffPreprocessVisitor();

	private int printErrorPerSteps = 0;
	private int numSCCs, maxSCC, maxIterSCC;
	private long sumIter, maxIter, maxSCCIter;
	private HashMap<String, Stopwatch> watches = new HashMap<String, Stopwatch>();

	/**
	 * A new parser context with the standard functions and constants, undeclared variables allowed,
	 * and max and min of any number of arguments.
	 */
	private static DJep newDJep() {
		DJep djep = new DJep();
		djep.addStandardFunctions();
		djep.addStandardConstants();
		djep.setAllowUndeclared(true);
		// The rules of differentiation are parsed with variables of their own and with implicit
		// multiplication, which the equations do not use.
		djep.setImplicitMul(true);
		djep.addStandardDiffRules();
		djep.setImplicitMul(false);
		djep.addFunction("max", new AnyArguments(new Max()));
		djep.addFunction("min", new AnyArguments(new Min()));
		return djep;
	}

	/**
	 * xjep's Max and Min are sums over a range, taking 4 or 5 arguments; this applies them to the
	 * values of any number of arguments, as max(a, b, ...) and min(a, b, ...) of the equations.
	 */
	private static class AnyArguments extends PostfixMathCommand implements CallbackEvaluationI {
		private SumType function;

		AnyArguments(SumType function) {
			this.function = function;
			numberOfParameters = -1;
		}

		public boolean checkNumberOfParameters(int n) {
			return n > 0;
		}

		public Object evaluate(Node node, EvaluatorI pv) throws ParseException {
			Object[] values = new Object[node.jjtGetNumChildren()];
			for (int i = 0; i < values.length; i++)
				values[i] = pv.eval(node.jjtGetChild(i));
			return function.evaluate(values);
		}
	}

	public void addEquation(String name, String expression) throws ParseException {
		addEquation(name, djep.simplify(djep.preprocess(djep.parse(expression))));
	}

	/**
	 * Sets the equation of the variable name, which starts at 0.
	 */
	protected void addEquation(String name, Node eq) throws ParseException {
		Variable var = djep.getSymbolTable().makeVarIfNeeded(name, 0.0);
		if (eqs.put(var, eq) == null)
			vars.add(var);
	}

	/**
	 * Sets another equation for a variable, keeping its value.
	 */
	public void replaceEquation(String name, Node eq) throws ParseException {
		eqs.put(djep.getVar(name), eq);
	}

	/**
	 * Reads one equation <code>name = expression</code> a line; blank lines are skipped.
	 */
	public void addEquations(InputStream in) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String str;
		while ((str = br.readLine()) != null) {
			// readLine strips line endings, so only a fully empty line is skipped; a line of
			// blanks still needs an equals sign.
			if ("".equals(str))
				continue;
			int ind = str.indexOf("=");
			if (ind == -1)
				throw new Exception("No equal sign in the equation: " + str + "\n");
			// Everything after the first '=' is the right-hand side.
			addEquation(str.substring(0, ind).trim(), str.substring(ind + 1));
		}
	}

	public void clearEquations() {
		eqs.clear();
		vars.clear();
	}

	/**
	 * Empties equations, variables and statistics and starts a new parser context.
	 */
	public void clear() {
		clearEquations();
		numSCCs = maxSCC = maxIterSCC = 0;
		sumIter = maxIter = maxSCCIter = 0;
		watches.clear();
		djep = newDJep();
	}

	/**
	 * Prepares the component varscc: no steps made, prev and curr zero.
	 */
	protected void init(ArrayList<Variable> varscc) throws ParseException {
		this.varscc = varscc;
		num = varscc.size();
		steps = 0;
		prev = new DenseVector(num);
		curr = new DenseVector(num);
	}

	/**
	 * Counts the step and keeps the values of the last one in prev; the subclass then computes
	 * curr and sets the variables.
	 */
	public void doStep() throws Exception {
		steps++;
		prev.set(curr);
	}

	/**
	 * Solves all components, then writes every variable with its value and a line of statistics
	 * to the output stream.
	 * @return the nanoseconds the solving took
	 */
	public long solve() throws Exception {
		long start = System.nanoTime();
		checkEquationSystem();
		numSCCs = maxSCC = maxIterSCC = 0;
		sumIter = maxIter = maxSCCIter = 0;
		watches.clear();
		for (ArrayList<Variable> scc : components()) {
			init(scc);
			boolean done = false;
			while (!done && steps < maxSteps) {
				doStep();
				double error = error();
				if (printErrorPerSteps != 0 && steps % printErrorPerSteps == 0)
					out.println("Step " + steps + " error: " + error);
				done = converganceCriteria != ConverganceCriteria.Iterations && error <= tolerance;
			}
			if (!done && converganceCriteria != ConverganceCriteria.Iterations)
				throw new Exception("Maximum number of steps (" + maxSteps
						+ ") reached without convergence for a component of size " + num);
			numSCCs++;
			sumIter += steps;
			if (steps > maxIter) {
				maxIter = steps;
				maxIterSCC = num;
			}
			if (num > maxSCC) {
				maxSCC = num;
				maxSCCIter = steps;
			}
		}
		long time = System.nanoTime() - start;
		for (Variable var : vars)
			out.println(var.getName() + " = " + var.getValue());
		StringBuilder stats = new StringBuilder("Components: " + numSCCs + ", largest: " + maxSCC
				+ " (" + maxSCCIter + " steps), steps: " + sumIter + ", most steps: " + maxIter
				+ " for a component of size " + maxIterSCC + ", time: " + Stopwatch.toSeconds(time));
		for (Map.Entry<String, Stopwatch> watch : watches.entrySet())
			stats.append(", " + watch.getKey() + ": " + watch.getValue().inSeconds());
		out.println(stats);
		return time;
	}

	/**
	 * The largest change of the last step, relative to the new value for the Relative criterion.
	 */
	private double error() {
		double error = 0;
		for (int i = 0; i < num; i++) {
			double c = curr.get(i), p = prev.get(i);
			// Equal values, infinite ones too, have not changed.
			if (c == p)
				continue;
			double d = Math.abs(c - p);
			if (converganceCriteria == ConverganceCriteria.Relative)
				d /= Math.abs(c);
			// Math.max keeps a NaN, which never meets the tolerance.
			error = Math.max(error, d);
		}
		return error;
	}

	/**
	 * The components in an order that solves each after the components its equations read
	 * (Tarjan's algorithm, which finishes a component after all it reaches); one component of all
	 * variables when decompose is off.
	 */
	private ArrayList<ArrayList<Variable>> components() throws ParseException {
		ArrayList<ArrayList<Variable>> sccs = new ArrayList<ArrayList<Variable>>();
		if (!decompose) {
			sccs.add(new ArrayList<Variable>(vars));
			return sccs;
		}
		HashMap<Variable, Integer> index = new HashMap<Variable, Integer>();
		HashMap<Variable, Integer> low = new HashMap<Variable, Integer>();
		ArrayDeque<Variable> stack = new ArrayDeque<Variable>();
		HashSet<Variable> onStack = new HashSet<Variable>();
		// The depth-first search keeps its path and the dependencies still to visit on a stack of
		// its own, so a long chain of equations does not overflow the call stack.
		ArrayDeque<Variable> path = new ArrayDeque<Variable>();
		ArrayDeque<Iterator<Variable>> todo = new ArrayDeque<Iterator<Variable>>();
		for (Variable root : vars) {
			if (index.containsKey(root))
				continue;
			Variable next = root;
			while (next != null || !path.isEmpty()) {
				if (next != null) {
					index.put(next, index.size());
					low.put(next, index.get(next));
					stack.push(next);
					onStack.add(next);
					path.push(next);
					todo.push(dependencies(next).iterator());
					next = null;
				}
				Variable v = path.peek();
				if (todo.peek().hasNext()) {
					Variable w = todo.peek().next();
					if (!index.containsKey(w))
						next = w;
					else if (onStack.contains(w))
						low.put(v, Math.min(low.get(v), index.get(w)));
					continue;
				}
				path.pop();
				todo.pop();
				if (!path.isEmpty())
					low.put(path.peek(), Math.min(low.get(path.peek()), low.get(v)));
				if (low.get(v).equals(index.get(v))) {
					ArrayList<Variable> scc = new ArrayList<Variable>();
					Variable w;
					do {
						w = stack.pop();
						onStack.remove(w);
						scc.add(w);
					} while (w != v);
					sccs.add(scc);
				}
			}
		}
		return sccs;
	}

	/**
	 * The variables with an equation that the equation of var reads, in order of occurrence.
	 */
	private LinkedHashSet<Variable> dependencies(Variable var) throws ParseException {
		LinkedHashSet<Variable> dependent = new LinkedHashSet<Variable>();
		eqs.get(var).jjtAccept(new EnumVariablesVisitor(), dependent);
		dependent.retainAll(eqs.keySet());
		return dependent;
	}

	/**
	 * The system must have an equation, and every variable that occurs in an equation must have
	 * an equation or a value.
	 */
	protected void checkEquationSystem() throws Exception {
		if (eqs.isEmpty())
			throw new Exception("The equation system is empty");
		for (Node eq : eqs.values()) {
			HashSet<Variable> used = new HashSet<Variable>();
			eq.jjtAccept(new EnumVariablesVisitor(), used);
			for (Variable var : used)
				if (!eqs.containsKey(var) && var.getValue() == null)
					throw new Exception("The variable " + var.getName() + " has no equation");
		}
	}

	protected void setDJep(DJep djep) {
		this.djep = djep;
	}

	/**
	 * Writes the step number and its error every n steps; 0 never.
	 */
	public AbstractSolver setPrintErrorPerSteps(int n) {
		printErrorPerSteps = n;
		return this;
	}

	public void setTolerance(double epsilon) {
		tolerance = epsilon;
	}

	public void setMaxSteps(long n) {
		maxSteps = n;
	}

	public void setCoverganceCriteria(ConverganceCriteria criteria) {
		converganceCriteria = criteria;
	}

	public void setDifferentatiorType(DifferentiatorType type) {
		differentiatorType = type;
	}

	public void setDecompose(boolean decompose) {
		this.decompose = decompose;
	}

	public void setOutputStream(PrintStream out) {
		this.out = out;
	}

	/**
	 * Starts the stopwatch name, whose time solve writes with the statistics.
	 */
	protected void startWatch(String name) {
		Stopwatch watch = watches.get(name);
		if (watch == null)
			watches.put(name, watch = new Stopwatch());
		watch.start();
	}

	protected void stopWatch(String name) {
		watches.get(name).stop();
	}

	public int getNumSCCs() {
		return numSCCs;
	}

	/**
	 * @return the size of the largest component
	 */
	public int getMaxSCC() {
		return maxSCC;
	}

	/**
	 * @return the steps of all components
	 */
	public long getSumIter() {
		return sumIter;
	}

	/**
	 * @return the most steps one component took
	 */
	public long getMaxIter() {
		return maxIter;
	}

	/**
	 * @return the size of the component that took the most steps
	 */
	public int getMaxIterSCC() {
		return maxIterSCC;
	}

	/**
	 * @return the steps of the largest component
	 */
	public long getMaxSCCIter() {
		return maxSCCIter;
	}

	public abstract String getName();
}
