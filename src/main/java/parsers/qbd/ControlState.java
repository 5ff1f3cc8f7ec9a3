/*
 * Models one named control state with its outgoing transitions and writes text equations
 * describing moves from this state to every control state for which model.isReachableFrom(this,
 * target) holds. normalizeTransitions rescales transition probabilities and default rewards in
 * place. The three equation methods then read those values, store the passed model in the model
 * field and emit one line per reachable target. Every variable name comes from the static naming
 * helpers, which join a prefix with state names.
 */
package parsers.qbd;

import java.util.ArrayList;

/*
 * Class representing a control state in a quasi birth-death model. Has several outgoing transitions and knows how to 
 * generate equations over the parameters to reflect the impact each has on the model.
 */

public class ControlState {
	private String name;
	/**
	 * Filled through addTransition. getTransitions returns this same list, so callers can change
	 * it.
	 */
	ArrayList<Transition> transitions;
	QBDModel model;

	ControlState(String name) {
		transitions = new ArrayList<Transition>();
		this.name = name;
	}

	/**
	 * Transitions form two groups: the normal moves (Increment, Preserve, Decrement) and the moves
	 * at zero (PreserveAtZero, IncrementAtZero). Each group is scaled to sum to one on its own.
	 * Example: two normal transitions of 1/4 give sum 1/2, so each becomes 1/2 and a default
	 * reward becomes 2. A group whose sum is zero is left unchanged.
	 */
	public void normalizeTransitions() {
		parsers.Number sum, sum0;
		// The sums start as the fraction 0/1 so that they stay exact while all probabilities are
		// fractions.
		sum = new parsers.Number(0, 1);
		sum0 = new parsers.Number(0, 1);
		for (Transition t : transitions) {
			switch (t.getType()) {
			case Increment:
			case Preserve:
			case Decrement:
				sum = sum.add(t.getProbability());
				break;
			case PreserveAtZero:
			case IncrementAtZero:
				sum0 = sum0.add(t.getProbability());
				break;
			}

		}
		for (Transition t : transitions) {
			switch (t.getType()) {
			case Increment:
			case Preserve:
			case Decrement:
				if (!sum.isEqualZero()) {
					t.setProbability(t.getProbability().divide(sum));
					if (t.isRewardDefault())
						t.setReward(sum.inverse());
				}
				break;
			case PreserveAtZero:
			case IncrementAtZero:
				if (!sum0.isEqualZero()) {
					t.setProbability(t.getProbability().divide(sum0));
					if (t.isRewardDefault())
						t.setReward(sum0.inverse());
				}
				break;
			}
		}
	}

	/**
	 * Each line is g_from_to= followed by one term per contributing transition. Increment adds
	 * p*(...) over the interstates between its end and the target, each term being g_end_m*g_m_to.
	 * Decrement adds its probability as a constant when it ends at the target. Preserve adds
	 * p*g_end_to when the target is reachable from its end. A probability of one is left out.
	 */
	public String getEquations(QBDModel model) {
		this.model = model;
		StringBuilder s = new StringBuilder();
		ControlState from, through;

		from = this;

		for (ControlState to : model.getControlStates()) {
			if (!model.isReachableFrom(from, to))
				continue;

			s.append(getVar(from, to) + "=");

			for (Transition t : transitions) {
				switch (t.getType()) {
				case Increment:
					through = t.getEnd();

					boolean first = true;
					for (ControlState middlestate : model
							.getAllPossibleInterstates(through, to)) {
						// When p is one, no parenthesis is opened and first stays true, so the
						// products stay joined by + and the trailing + is handled like any other
						// term's.
						if (first && !t.getProbability().isEqualOne()) {
							s.append(t.getProbability() + "*(");
							first = false;
						}
						s.append(getVar(through, middlestate));
						s.append("*");
						s.append(getVar(middlestate, to));
						s.append("+");
					}
					if (!first) {
						// Replaces the last + of the products with the closing parenthesis.
						s.deleteCharAt(s.length() - 1);
						s.append(")+");
					}
					break;
				case Decrement:
					if (to.equals(t.getEnd())) {
						// Printed as a double, e.g. 1/2 becomes 0.5, while Increment prints the
						// fraction form.
						s.append(t.getProbability().doubleValue() + "+");
					}
					break;
				case Preserve:
					through = t.getEnd();
					if (!model.isReachableFrom(through, to))
						continue;
					if (!t.getProbability().isEqualOne())
						s.append(t.getProbability().doubleValue() + "*");
					s.append(getVar(through, to));
					s.append("+");
					break;
				}
			}
			// The last + becomes the line break. With no term, the right side is 0, e.g. g_A_B=0
			// when no transition of A contributes to B.
			if (s.charAt(s.length() - 1) == '+') {
				s.setCharAt(s.length() - 1, '\n');
			} else {
				s.append("0\n");
			}
		}
		return s.toString();
	}

	/**
	 * Each line is rw_from_to=1/g_from_to*(sum). Increment contributes
	 * p*(reward*m_end_to+mr_end_to) with no reachability check. Decrement contributes the product
	 * p*reward, computed as a Number, when it ends at the target. Preserve contributes
	 * p*g_end_to*(reward+rw_end_to) when the target is reachable from its end.
	 */
	public String getExpectedRewardEquations(QBDModel model) {
		this.model = model;
		StringBuilder s = new StringBuilder();
		ControlState from, through;

		from = this;

		for (ControlState to : model.getControlStates()) {
			if (!model.isReachableFrom(from, to))
				continue;

			s.append(getRewardVar(from, to) + "=1/" + getVar(from, to) + "*(");

			for (Transition t : transitions) {
				switch (t.getType()) {
				case Increment:
					through = t.getEnd();

					if (!t.getProbability().isEqualOne())
						s.append(t.getProbability() + "*");
					s.append("(" + t.getReward() + "*" + getInterstateVar(through, to) + "+");
					s.append(getInterstateRewardVar(through, to) + ")+");
					break;
				case Decrement:
					if (to.equals(t.getEnd())) {
						s.append(t.getProbability().multiply(t.getReward())
								+ "+");
					}
					break;
				case Preserve:
					through = t.getEnd();
					if (!model.isReachableFrom(through, to))
						continue;
					s.append(t.getProbability() + "*" + getVar(through, to) + "*(" + t.getReward() + "+");
					s.append(getRewardVar(through, to));
					s.append(")+");
					break;
				}
			}
			// Closes the parenthesis opened after 1/g in place of the last +, or writes 0) when
			// nothing was added.
			if (s.charAt(s.length() - 1) == '+') {
				s.replace(s.length() - 1, s.length(), ")\n");
			} else {
				s.append("0)\n");
			}
		}
		return s.toString();
	}

	/**
	 * Each line is q_from_to=1/g_from_to*(sum), using the same transition cases as the reward
	 * equations. For an Increment with reward r, each interstate m adds
	 * g_end_m*g_m_to*(r*r+q_end_m+q_m_to+2*(rw_end_m*rw_m_to+r*(rw_end_m+rw_m_to))). Decrement
	 * adds p*r*r, and Preserve adds p*g_end_to*(r*r+2*r*rw_end_to+q_end_to).
	 */
	public String getVarianceEquations(QBDModel model) {
		this.model = model;
		StringBuilder s = new StringBuilder();
		ControlState from, through;

		from = this;

		for (ControlState to : model.getControlStates()) {
			if (!model.isReachableFrom(from, to))
				continue;

			s.append(getVarianceVar(from, to) + "=1/" + getVar(from, to) + "*(");

			for (Transition t : transitions) {
				switch (t.getType()) {
				case Increment:
					through = t.getEnd();

					boolean first = true;
					for (ControlState middlestate : model
							.getAllPossibleInterstates(through, to)) {
						if (first && !t.getProbability().isEqualOne()) {
							s.append(t.getProbability() + "*(");
							first = false;
						}
						s.append(getVar(through, middlestate));
						s.append("*");
						s.append(getVar(middlestate, to));
						// r*r is computed as a Number, so a reward of 1/2 prints as 1/4.
						s.append("*(" + t.getReward().multiply(t.getReward())
								+ "+");
						s.append(getVarianceVar(through, middlestate));
						s.append("+");
						s.append(getVarianceVar(middlestate, to));
						s.append("+");
						s.append("2*(");
						s.append(getRewardVar(through, middlestate));
						s.append("*");
						s.append(getRewardVar(middlestate, to));
						s.append("+");
						// The factor r and its parentheses are left out when r is one.
						if (!t.getReward().isEqualOne())
							s.append(t.getReward() + "*(");
						s.append(getRewardVar(through, middlestate));
						s.append("+");
						s.append(getRewardVar(middlestate, to));
						if (!t.getReward().isEqualOne())
							s.append(")");
						s.append("))+");
					}
					if (!first) {
						s.deleteCharAt(s.length() - 1);
						s.append(")+");
					}

					break;
				case Decrement:
					if (to.equals(t.getEnd())) {
						s.append(t.getProbability().multiply(
								t.getReward().multiply(t.getReward()))
								+ "+");
					}
					break;
				case Preserve:
					through = t.getEnd();
					if (!model.isReachableFrom(through, to))
						continue;
					s.append(t.getProbability() + "*" + getVar(through, to) + "*(");
					s.append(t.getReward().multiply(t.getReward()) + "+");
					s.append("2*" + t.getReward() + "*");
					s.append(getRewardVar(through, to));
					s.append("+");
					s.append(getVarianceVar(through, to));
					s.append(")+");
					break;
				}
			}
			if (s.charAt(s.length() - 1) == '+') {
				s.replace(s.length() - 1, s.length(), ")\n");
			} else {
				s.append("0)\n");
			}
		}
		return s.toString();
	}

	/*
	 * Generates a description of a variable representing a transition from
	 * state from to state to.
	 */
	static String getVar(ControlState from, ControlState to) {
		return "g_" + from.getName() + "_" + to.getName();
	}

	/**
	 * Each helper builds prefix_from_to or prefix_state, and the distinct prefixes keep the
	 * variable families apart in the emitted text.
	 */
	static String getInterstateVar(ControlState from, ControlState to) {
		return "m_" + from.getName() + "_" + to.getName();
	}

	static String getInterstateRewardVar(ControlState from, ControlState to) {
		return "mr_" + from.getName() + "_" + to.getName();
	}
	
	static String getRewardVar(ControlState from, ControlState to) {
		return "rw_" + from.getName() + "_" + to.getName();
	}

	static String getVarianceVar(ControlState from, ControlState to) {
		return "q_" + from.getName() + "_" + to.getName();
	}

	static String getNumOfVisitsInverseVar(ControlState s) {
		return "rsum_" + s.getName();
	}

	static String getExpectedNumOfVisitsVar(ControlState from, ControlState to) {
		return "r_" + from.getName() + "_" + to.getName();
	}

	static String getStatRatioAtZeroVar(ControlState from) {
		return "x0_" + from.getName();
	}
	
	static String getStationaryAtZeroVar(ControlState from) {
		return "u0_" + from.getName();
	}
	
	static String getStatRatioVar(ControlState from) {
		return "x_" + from.getName();
	}
	
	static String getStationaryVar(ControlState from) {
		return "u_" + from.getName();
	}

	public void addTransition(Transition t) {
		transitions.add(t);
	}

	public ArrayList<Transition> getTransitions() {
		return transitions;
	}

	/**
	 * Lists the name, the transition count and each transition on its own line.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Control state \"").append(name);
		s.append("\" with ").append(transitions.size())
				.append(" transitions:\n");
		for (Transition t : transitions) {
			s.append(t.toString() + "\n");
		}
		return s.toString();
	}

	public String getName() {
		return name;
	}
}
