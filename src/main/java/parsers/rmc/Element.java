package parsers.rmc;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import parsers.Utils;

/**
 * Element of Markov Chains: Node or Box; they defines equations.
 * 
 */
public abstract class Element {
	/**
	 * Outgoing edges of this element. Player 2 means max, 1 means min, and any other value,
	 * including the default 0, means probabilistic.
	 */
	Vector<Edge> transitions;
	String label;
	int player;

	public Element() {
		transitions = new Vector<Edge>();
	}

	public int getPlayer() {
		return player;
	}

	public void setPlayer(final int player) {
		this.player = player;
	}


	/**
	 * Add edge to list of "from" edges.
	 */
	void addEdge(final Edge e) {
		transitions.add(e);
	}

	/**
	 * Return name of element in string of equations.
	 */
	abstract String getVarName();

	public String getLabel() {
		return label;
	}

	/**
	 * Return edges of transition relation.
	 */
	public Iterator<Edge> getEdges() {
		return transitions.iterator();
	}

	/**
	 * Return string for graph specification.
	 */
	public String getGraphNode() {
		return getVarName();
	}

	//get name of variable corresponding to reaching node from one exit
	String getVarName(final int ret) {
		final StringBuilder str = new StringBuilder(getVarName());
		str.append(Utils.SEPARATOR).append(Utils.COMP_EXIT);
		str.append(ret);
		return str.toString();
	}

	// Equation defining fixpoint operator. 
	public String getEquation() {
		final StringBuilder e = new StringBuilder(getVarName());
		e.append("=");
		if (player == Utils.MAX_PLAY) {
			e.append("max(");
			for (final Edge t : transitions) {
				e.append(t.getDest().getVarName());
				e.append(", ");
			}
			// Replaces the final ", " with ")". This assumes at least one edge; otherwise it cuts
			// into "max(" itself.
			e.replace(e.length() - 2, e.length(), ")");
		} else if (player == Utils.MIN_PLAY) {
			e.append("min(");
			for (final Edge t : transitions) {
				e.append(t.getDest().getVarName());
				e.append(", ");
			}
			e.replace(e.length() - 2, e.length(), ")");

		} else {
			for (final Edge t : transitions) {
				e.append(t.getProb().toString());
				e.append("*");
				e.append(t.getDest().getVarName());
				e.append("+");
			}
			// Drops the trailing "+". With no edges it drops the "=" instead.
			e.deleteCharAt(e.length() - 1);
		}
		return e.toString();
	}

	//equation to compute termination time
	public String getTerminationTimeEq(final int ext) {
		final StringBuilder e = new StringBuilder(getTermVarName(ext));
		e.append("=");
		if (player == Utils.MAX_PLAY) {
			e.append("max(");
			for (final Edge t : transitions) {
				e.append(t.getDest().getTermVarName(ext));
				// Each choice costs one step.
				e.append("+1, ");
			}
			e.replace(e.length() - 2, e.length(), ")");
		} else if (player == Utils.MIN_PLAY) {
			e.append("min(");
			for (final Edge t : transitions) {
				e.append(t.getDest().getTermVarName(ext));
				e.append("+1, ");
			}
			e.replace(e.length() - 2, e.length(), ")");
		} else {
			// note that we include the one-step termination time
			for (final Edge t : transitions) {
				e.append(t.getProb().toString());
				e.append("*");
				e.append(t.getDest().getTermVarName(ext));
				e.append("+");
			}
			e.deleteCharAt(e.length() - 1);
			// The single step is added once outside the sum. When the probabilities sum to 1, this
			// equals the sum of p*(t+1). Example: "0.5*a+0.5*b+1".
			e.append("+1");
		}
		return e.toString();
	}

	/**
	 * Hook so ExitNode can report a zero time.
	 */
	String getTermVarName(final int ext) {
		return getVarName(ext);
	}

	// Return equation for reaching node from exit. 
	String getEquation(final int ext) {
		final StringBuilder e = new StringBuilder(getVarName(ext));
		e.append("=");
		if (player == Utils.MAX_PLAY) {
			e.append("max(");
			for (final Edge t : transitions) {
				e.append(t.getDest().getVarName(ext));
				e.append(", ");
			}
			e.replace(e.length() - 2, e.length(), ")");
		} else if (player == Utils.MIN_PLAY) {
			e.append("min(");
			for (final Edge t : transitions) {
				e.append(t.getDest().getVarName(ext));
				e.append(", ");
			}
			e.replace(e.length() - 2, e.length(), ")");
		} else {
			for (final Edge t : transitions) {
				e.append(t.getProb().toString());
				e.append("*");
				e.append(t.getDest().getVarName(ext));
				e.append("+");
			}
			e.deleteCharAt(e.length() - 1);
		}
		return e.toString();
	}

	// Return true iff sum of probabilities of out-going edges is 1. 
	boolean checkEdges() {
		double prob = 0.0;
		for (final Edge t : transitions) {
			prob += t.getProb().doubleValue();
		}
		// Tolerance of 1e-5. Three edges of 0.3333 sum to 0.9999 and fail, while three doubles of
		// 1/3 pass.
		return Math.abs(prob - Utils.PROB_SUM) < Utils.PROB_ERROR;
	}

	// Return the list of edges for graph representation of component.
	String getGraphEdges() {
		final StringBuilder str = new StringBuilder();
		final String from = getVarName();
		String to;
		for (final Edge e : transitions) {
			str.append(from);
			str.append(" -> ");
			to = e.getDest().getGraphNode();
			str.append(to);
			// Graphviz DOT edge syntax, for example: main_a -> main_b [ label="0.5" ];
			str.append(" [ label=\"");
			str.append(e.getProb().toString());
			str.append("\" ];\n");			
		}
		return str.toString();
	}
	
	public void printGraph(final PrintWriter out) {
		final String from = getVarName();
		String to;
		for (final Edge e : transitions) {
			final StringBuilder str = new StringBuilder(from);
			str.append(" -> ");
			to = e.getDest().getGraphNode();
			str.append(to);
			str.append(" [ label=\"" +  e.getProb().toString() + "\" ];");			
			out.println(str.toString());
		}
	}
	
}
