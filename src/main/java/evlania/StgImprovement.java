package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.lsmp.djep.djep.DJep;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.Node;

/**
 * Represents a class that can improve strategies.
 * Usually it is a game theoretic selection algorithm like replicator dynamics.
 */
public abstract class StgImprovement {
	/**
	 * For the solution algorithm, we work with a value for every strategy.
	 * The value is the call value assuming that we are in a state where the
	 * strategy is played for the current node, while for the rest of the game
	 * a static strategy is played as it is stored in <code>strategy</code>.
	 */
	protected HashMap<String, Strategy> strategy = new HashMap<String, Strategy>();
	/**
	 * The fixed seed makes the random starting strategies the same on every run, so solver results
	 * can be reproduced.
	 */
	protected static Random random = new Random(1244432);

	/**
	 * Which of the nodes that can improve switch in one step: one drawn at random, the one with
	 * the highest difference, or all of them.
	 */
	protected enum Pick { RANDOM_NODE, HIGHEST_DIFF, PARALLEL }

	/**
	 * @param maximize true for the maximizer, which plays the <code>max(...)</code> nodes and
	 * looks for higher values; false for the minimizer, which plays the <code>min(...)</code> nodes
	 * @param pick which of the nodes that can improve switch in one step
	 */
	protected StgImprovement(boolean maximize, Pick pick) {
		function = maximize ? "max" : "min";
		sign = maximize ? 1 : -1;
		defaultValue = maximize ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		this.pick = pick;
	}

	/**
	 * We allocate a strategy node.
	 * @param name The name of the node in the equation.
	 * @param children The strategy nodes.
	 * @return The choosen strategy.
	 */
	public int addPlayerNode(String name, int children) {
		Strategy s = new Strategy();
		// The starting strategy is drawn uniformly from 0 to children-1; children must be positive
		// or nextInt throws.
		s.newStrategy = random.nextInt(children);
		s.newValue = 0;
		strategy.put(name, s);
		return s.newStrategy;
	}

	public void clear() {
		strategy.clear();
	}
	
	public int replacePlayerNode(String name, int children)
	{
		return addPlayerNode(name, children);
	}

	/**
	 * Initiates the picking phase of a strategy. In this phase, the improver can not modify the
	 * currently set strategies.
	 */
	public void stgPickingStart()
	{
		// Copies new to old so that hasChanged compares against the strategy fixed before this
		// picking round.
		for (Strategy s : strategy.values()) {
			s.oldStrategy = s.newStrategy;
			s.oldValue = s.newValue;
			s.newStrategy = s.oldStrategy;
			// In the beginning, we must lower all values so that we can select a strategy in the end.
			s.newValue = defaultValue;
		}
	}

	/**
	 * Ends the picking phase of a strategy. From now on, the improver can alter strategies via
	 * the <code>considerStrategy</code> method.
	 * @see #considerStrategy
	 */
	public void stgPickingStop() {
		if (pick == Pick.PARALLEL)
			return;
		// Only one of the nodes that improve keeps its new strategy; the others are set back.
		ArrayList<Strategy> improving = new ArrayList<Strategy>();
		Strategy chosen = null;
		for (Strategy s : strategy.values()) {
			if (s.newStrategy != s.oldStrategy) {
				improving.add(s);
				if (chosen == null || sign * (s.newValue - s.oldValue) > sign * (chosen.newValue - chosen.oldValue))
					chosen = s;
			}
		}
		if (pick == Pick.RANDOM_NODE && !improving.isEmpty())
			chosen = improving.get(random.nextInt(improving.size()));
		for (Strategy s : improving) {
			if (s != chosen)
				s.newStrategy = s.oldStrategy;
		}
	}

	/**
	 * From over the whole calculation, set the current node to be looked at.
	 * @param name the name of the node in the equation
	 */
	public void considerNode(String name) {
		current = strategy.get(name);
	}

	/**
	 * We can introduce each node whether strategic or not. It only matters whether we return
	 * true or false with this method. If strategic, we wait for calls to <code>considerStrategy</code>.
	 * @see #considerStrategy
	 * 
	 * @param node the expression node to check
	 * @return whether the node is a strategic node
	 */
	public boolean isStrategic(Node node) {
		return node instanceof ASTFunNode && function.equals(((ASTFunNode) node).getName());
	}

	/**
	 * A strategy with a newly calculated value for a node in the equation system 
	 * is hand over to the learner.
	 * @param index the index of the strategy
	 * @param value the value calculated for the strategy
	 */
	public void considerStrategy(int index, double value) {
		if (current.oldStrategy == index)
		{
			// The new value is taken when it is not more than 1e-10 worse than the value held so
			// far, so near-equal values still replace it and the strategy played is kept on ties.
			if (sign * (current.newValue - value) < 1.0e-10)
			{
				current.newStrategy = index;
				current.newValue = value;
			}
			current.oldValue = value;
		}
		// Another strategy is marked when it is better than the value held so far by more than
		// 1e-10.
		else if (sign * (value - current.newValue) > 1.0e-10)
		{
			current.newStrategy = index;
			current.newValue = value;
		}
	}

	/**
	 * @return The name of this algorithm.
	 */
	public abstract String getName();

	/**
	 * To be called for every node. If it returns true, then we have
	 * a new strategy and the node must be altered.
	 * @param name the name of the node in the equation
	 * @return the changed status
	 */
	public boolean hasChanged(String name) {
		// Also sets current, so getNewStrategy and getNewValue answer for this node; the name must
		// be registered or the access throws.
		current = strategy.get(name);
		return current.oldStrategy != current.newStrategy;
	}

	/**
	 * If hasChanged returned true for a node, then we can query
	 * this method.
	 * @see #hasChanged
	 * @return the new strategy
	 */
	public int getNewStrategy() {
		// Refers to the node last given to considerNode or hasChanged.
		return current.newStrategy;
	}

	public double getNewValue() {
		return current.newValue;
	}

	public void setDJep(DJep djep) {
		this.djep = djep;
	}	

	/**
	 * The strategie and its value must be recorded.
	 */
	class Strategy {
		public int oldStrategy;
		public int newStrategy;
		public double oldValue;
		public double newValue;
		
		public String toString() {
			return "old to: "+oldStrategy+" with value "+oldValue+", new to: "+newStrategy+" with value "+newValue;
		}
	}

	/**
	 * Shared cursor set by considerNode and hasChanged; it is null until one of them is called.
	 */
	public Strategy current = null;
	DJep djep;
	/**
	 * In the beginning, we must lower all values so that we can select a strategy in the end.
	 */
	protected double defaultValue;
	/**
	 * The name of the function whose nodes are strategic.
	 */
	private String function;
	/**
	 * 1 for the maximizer, -1 for the minimizer: a value times sign is the higher the better.
	 */
	private double sign;
	private Pick pick;
}
