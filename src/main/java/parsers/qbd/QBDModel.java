package parsers.qbd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import parsers.qbd.Transition.TransitionType;

/**
 * The Class QBDModel represents a QBD model.
 * 
 */
public class QBDModel {

	/** The states of the QBD. */
	private HashMap<String, ControlState> states = new  HashMap<String, ControlState>();

	/** The QBD reachability parameters. */
	private QBDReachability reachability = null;
	
	/** The QBD reversed reachability parameters. */
	private QBDReversedReachability reversedReach = null;
	
	/**
	 * Gets a control state of the QBD.
	 *
	 * @param id The name of the control
	 * @return a control state of the QBD with the given name
	 */
	ControlState getControlState(String id) {
		return states.get(id);
	}

	/**
	 * Gets all control states of the QBD.
	 *
	 * @return the control states of this QBD
	 */
	public Collection<ControlState> getControlStates() {
		return states.values();
	}
	
	/**
	 * Adds a control state.
	 *
	 * @param state The control state
	 */
	void addControlState(ControlState state) {
		// Only the forward reachability cache is cleared here; the reversed cache built by
		// outputStationaryDistribuationEquations or getQBDReversedReachability keeps its old state
		// set once created.
		states.put(state.getName(), state);
		this.reachability = null;
	}	
	
	/**
	 * Normalize transitions. Adjusts all transition probabilities 
	 * of this QBD, such that the sum of the probabilities 
	 * of the outgoing transitions of each control state equals 1.
	 */
	public void normalizeTransitions() {
		for (ControlState cs : states.values()) {
		  cs.normalizeTransitions();
		}
	}
	
	/**
	 * Control state names start with a prefix character, e.g. q1, q2, qS, qL.
	 *
	 * @param state the state
	 * @return the name of state without its first character
	 */
	private String newName(ControlState state) {
		// For example "q1" gives "1" and "qS" gives "S"; an empty name makes substring throw.
		return state.getName().substring(1, state.getName().length());
	}
	
	/**
	 * Outputs the QBD in SMC format.
	 *
	 * @param stream the output stream
	 */
	public void outputSMC(PrintStream stream) {
		
		// Outputs the header of the file
		stream.println("3 " + states.size() + " " + states.size());
		// For each state the rows are written grouped by type, decrements tagged 1, preserves 2
		// and increments 3; other types, such as the at-zero kinds, are not written.
		for (ControlState cs : states.values()) {
			for (Transition tn : cs.getTransitions())
				if (tn.getType() == TransitionType.Decrement)
					stream.println("1 " + newName(cs) + " " + newName(tn.getEnd()) + " " + tn.getProbability().doubleValue());
			for (Transition tn : cs.getTransitions())
				if (tn.getType() == TransitionType.Preserve)
					stream.println("2 " + newName(cs) + " " + newName(tn.getEnd()) + " " + tn.getProbability().doubleValue());
			for (Transition tn : cs.getTransitions())
				if (tn.getType() == TransitionType.Increment)
					stream.println("3 " + newName(cs) + " " + newName(tn.getEnd()) + " " + tn.getProbability().doubleValue());
		}
		// A row of zeros ends the transition list.
		stream.println("0 0 0 0.0");
	}
	
	/**
	 * Outputs List of Equations for transient probabilities.
	 * These are equations for all interstate za_{i}_{i,j} variables.
	 * za_{i}_{i,j} gives the probability that having visited the state i
	 * the process is currently in the state j.
	 * @see <code>outputInterstateRewardEquations(PrintStream)</code>
	 *
	 * @param stream The output stream
	 */
	public void outputInterstateEquations(PrintStream stream) {

		// in case the reachability is empty
		if (reachability == null)
			reachability = new QBDReachability(this);
		
		// k --> interstate ik-->j visited
		HashMap<ControlState, HashSet<ControlState>> visited = 
				new HashMap<ControlState, HashSet<ControlState>>();
		for (ControlState c : states.values())
			visited.put(c, new HashSet<ControlState>());
		// the output as string (to be appended)
		StringBuilder transientString = new StringBuilder("");
		// go over every j
		for (ControlState j : states.values()) {
			// go over every i that i has an increment to j
			for (ControlState i : states.values()) {
				// The reachability cache must already be built; every caller in this class builds
				// it first, and isReachableFrom has no null check of its own.
				if (!this.isReachableFrom(j, i))
					continue;
				// and find the transitions (if existed) from k to j equals qxj
				for (Transition tn : j.getTransitions())
					switch (tn.getType()) {
						// Only increment transitions open an interstate equation; every other type
						// falls through to the empty default case.
						case Increment:
							// for every k from j to i
							if (!visited.get(tn.getEnd()).contains(i)) {
								// One equation per pair (end of increment, i): the visited set
								// stops a second increment from another j into the same state from
								// writing the same left-hand side again.
								visited.get(tn.getEnd()).add(i);
								// prepare the left side: xi0i
								transientString.append(ControlState.getInterstateVar(tn.getEnd(), i) + "=");
								// prepare the right side: xjk0k+yjk0k+zjk0k
								for (ControlState k : 
									getAllPossibleInterstates(tn.getEnd(), i)) {
									// check if (j,k)k
									transientString.append(ControlState.getVar(tn.getEnd(), k));
									transientString.append("*");
									// the interstate: xk0k+yk0k+zk0k
									transientString.append(ControlState.getVar(k, i));
									transientString.append("+");
								}
								// get the right string at the end (remove the last '+')
								if (transientString.charAt(transientString.length()-1)=='+')
									transientString.setCharAt(transientString.length()-1, '\n');
								else
									transientString.append("0\n");
							}
						default:
							break;
					}
			}
			// The buffer is flushed once per j, so the equations from one state's increments are
			// printed as one block followed by a blank line.
			if (transientString.length()>0) {
				stream.println(transientString.toString());
				transientString.setLength(0);
			}
		}
	}
	
	
	/**
	 * Outputs List of Equations for reward transient probabilities.
	 * These are equations for all interstate zar_{i}_{i,j} variables.
	 * zr_{i}_{i,j} gives the reward expectancy when having visited the state i
	 * the process is currently in the state j.
	 * 
	 * @see <code>outputInterstateEquations(PrintStream)</code>
	 *
	 * @param stream The output stream
	 */
	public void outputInterstateRewardEquations(PrintStream stream) {

		// in case the reachability is empty
		if (reachability == null)
			reachability = new QBDReachability(this);
		
		// k --> interstate ik-->j visited
		HashMap<ControlState, HashSet<ControlState>> visited = 
				new HashMap<ControlState, HashSet<ControlState>>();
		for (ControlState c: states.values())
			visited.put(c, new HashSet<ControlState>());
		// the output as string (to be appended)
		StringBuilder interstateRewardString = new StringBuilder("");
		// go over every j
		for (ControlState j : states.values()) {
			// go over every i s.t. i has an increment to j
			for (ControlState i : states.values()) {
				if(!this.isReachableFrom(j, i))
					continue;
				
				// and find the transitions (if existed) from k to j equals qxj
				for (Transition jkTn : j.getTransitions()) {
					// Note that the case body has no break and runs into default, which only
					// breaks; adding a case below Increment would make increments fall into it.
					switch (jkTn.getType()) {
						case Increment:
							// for every k from j to i
							if (!visited.get(jkTn.getEnd()).contains(i)) {
								visited.get(jkTn.getEnd()).add(i);
								// prepare the left side: zxi0i
								interstateRewardString.append(
										ControlState.getInterstateRewardVar(jkTn.getEnd(), i) + "=");
								// prepare the right side: xjk0k*xk0k*(rw_jk0k + rw_k0k)
								for (ControlState k : 
									getAllPossibleInterstates(jkTn.getEnd(), i)) {
									// Each interstate k adds two products to the right side: the
									// reward collected from the end state to k, and the reward
									// collected from k to i, each weighted by both transient
									// variables. The increment's own reward differs between the
									// increments into the end state, so the rw_ equations add it.
									interstateRewardString
										.append(ControlState.getVar(jkTn.getEnd(), k) + "*");
									interstateRewardString
										.append(ControlState.getVar(k, i) + "*");
									interstateRewardString
										.append(ControlState.getRewardVar(jkTn.getEnd(), k) + "+");
									interstateRewardString
										.append(ControlState.getVar(jkTn.getEnd(), k) + "*");
									interstateRewardString
										.append(ControlState.getVar(k, i) + "*");
									interstateRewardString
										.append(ControlState.getRewardVar(k, i) + "+");
								}
								// get the right string at the end (remove the last '+')
								if (interstateRewardString
										.charAt(interstateRewardString.length()-1)=='+')
									interstateRewardString
									.setCharAt(interstateRewardString.length()-1, '\n');
								else
									interstateRewardString.append("0\n");
							}
						default:
							break;
					}
				}
			}
			if (interstateRewardString.length()>0) {
				stream.println(interstateRewardString.toString());
				interstateRewardString.setLength(0);
			}
		}
	}
	
	/**
	 * Outputs the absorption probability equations for this QBD.
	 *
	 * @param stream The output stream, e.g., <code>System.out</code>
	 */
	public void outputTerminationEquations(PrintStream stream) {
		// This method and the two below build the cache before chaining to the next lower output
		// method, so each one prints the lower-level equations first: variance prints reward,
		// reward prints termination, termination prints interstate ones.
		if (reachability == null)
			reachability = new QBDReachability(this);
		
		// first calc the interstate left-var equations x_k0k
		outputInterstateEquations(stream);
		
		for (ControlState cs : states.values()) {
			// Control states receive this model so they can ask for reachability and interstates;
			// empty or null results are skipped and print nothing.
			String eqns = cs.getEquations(this);
			if (eqns != null && eqns.length() > 0) {
				stream.println(eqns);
			}
		}
	}
	
	/**
	 * Outputs the expected reward equations for this QBD.
	 *
	 * @param stream The output stream, e.g., <code>System.out</code>
	 */
	public void outputExpectedRewardEquations(PrintStream stream) {
		if (reachability == null)
			reachability = new QBDReachability(this);
		
		// first calc the termination equations
		outputTerminationEquations(stream);
		// and the interstate reward equations mr_ that the rw_ equations read
		outputInterstateRewardEquations(stream);
		
		for (ControlState cs : states.values()) {
			String eqns = cs.getExpectedRewardEquations(this);
			if (eqns != null && !"".equals(eqns)) {
				stream.println(eqns);
			}
		}			
	}

	/**
	 * Outputs the equations for calculating the variance of the expected 
	 * reward for this QBD.
	 *
	 * @param stream The output stream, e.g., <code>System.out</code>
	 */
	public void outputVarianceEquations(PrintStream stream) {
		if (reachability == null)
			reachability = new QBDReachability(this);
		
		// first calc the expected reward equations
		outputExpectedRewardEquations(stream);

		for (ControlState cs : states.values()) {
			String eqns = cs.getVarianceEquations(this);
			if (eqns != null && !"".equals(eqns)) {
				stream.println(eqns);
			}
		}			
	}
	
	/**
	 * Output the equations for calculating the stationary distribution.
	 *
	 * @param stream The output stream, e.g., <code>System.out</code>
	 */
	public void outputStationaryDistribuationEquations(PrintStream stream) {
		
		if (reversedReach == null)
			reversedReach = new QBDReversedReachability(this);

		
		// fill in the hash maps
		// we will have hash map for every transition type,
		// and every of these hash maps will contain a hash map 
		// for every control state
		// and finally in the embedding hash map(s) there would 
		// be an array list of incoming transitions to 
		// the control state
		HashMap<TransitionType, HashMap<ControlState, ArrayList<Transition>>> inTransitions = new
				HashMap<TransitionType, HashMap<ControlState, ArrayList<Transition>>>();
		
		// Every transition type and every control state gets an empty list up front, so the
		// lookups below never return null even for states without incoming transitions.
		for (TransitionType tp : TransitionType.values()) {
			HashMap<ControlState, ArrayList<Transition>> oneTypeTransitions  = new
					HashMap<ControlState, ArrayList<Transition>>();
			for (ControlState cs : states.values())
				oneTypeTransitions.put(cs, new ArrayList<Transition>());
			inTransitions.put(tp, oneTypeTransitions);
		}
		for (ControlState cs : states.values())
			for (Transition tn : cs.getTransitions())
				inTransitions.get(tn.getType()).get(tn.getEnd()).add(tn);

		StringBuilder stationaryDistributionString = new StringBuilder("");
		
		// first calculate the expected number of visits
		for (ControlState csi : states.values())  
			for (ControlState csj : states.values()) {
				
				// Only pairs with a path in the reversed reachability get a visits equation;
				// others are left undefined and must not be referenced elsewhere.
				if(!reversedReach.hasPathFromTo(csi, csj))
					continue;
				
				stationaryDistributionString
					.append(ControlState.getExpectedNumOfVisitsVar(csi, csj) + "=");
				
				// first add the initial probabilities
				for (Transition tn : inTransitions.get(TransitionType.Increment).get(csj))
					if (csi.equals(tn.getOrigin())) {
						stationaryDistributionString.append(tn.getProbability()+ "+");
					}
				
				// if reachable, add the incoming preserve transitions
				for (Transition tn : inTransitions.get(TransitionType.Preserve).get(csj))
					if (reversedReach.hasPathFromTo(csi, tn.getOrigin())) {
						stationaryDistributionString.append(tn.getProbability()+ "*");
						stationaryDistributionString.append(ControlState.getExpectedNumOfVisitsVar(csi, tn.getOrigin())+ "+"); 
					}
					
				// if reachable, add the incoming decrement transitions via their interstates
				for (Transition tn : inTransitions.get(TransitionType.Decrement).get(csj)) {
					// The factor and opening bracket are written only when the first interstate is
					// found, so a decrement with no interstates adds nothing to the sum.
					boolean first = true;
					for (ControlState cs : reversedReach.getAllPossibleInterstates(csi, tn.getOrigin())) {
						if (first) {
							stationaryDistributionString.append(tn.getProbability()+"*(");
							first = false;
						}
						stationaryDistributionString.append(ControlState.getExpectedNumOfVisitsVar(csi, cs)+"*");
						stationaryDistributionString.append(ControlState.getExpectedNumOfVisitsVar(cs, tn.getOrigin())+"+");
					}
					// The trailing '+' of the last interstate product is swapped for ")+", which
					// closes the bracket and keeps a '+' for the later trim.
					if (!first)
						stationaryDistributionString.replace(stationaryDistributionString.length()-1, 
							stationaryDistributionString.length(), ")+");
				}

				// get the right string at the end (remove the last '+')
				if (stationaryDistributionString.charAt(stationaryDistributionString.length()-1)=='+')
					stationaryDistributionString.replace(stationaryDistributionString.length()-1, 
							stationaryDistributionString.length(),"\n");
				else
					stationaryDistributionString.append("0\n");
			}
		
		// to make the output look better adding an empty line
		stationaryDistributionString.append("\n");

		// one over expected number of visits
		for (ControlState ci : states.values()) {

			// Each inverse equation ends with the constant 1, so a state with no reachable
			// successors gets value 1; the loop therefore never needs the trailing '+' trim.
			stationaryDistributionString.append(ControlState.getNumOfVisitsInverseVar(ci) + "=");
			for (ControlState cj : states.values()) 
				if (reversedReach.hasPathFromTo(ci, cj)) {
					stationaryDistributionString.append(ControlState.getExpectedNumOfVisitsVar(ci, cj) + 
							"*" + ControlState.getNumOfVisitsInverseVar(cj) +"+");
				}
			stationaryDistributionString.append("1\n");
		}
		
		// to make the output look better adding an empty line
		stationaryDistributionString.append("\n");

		// zar_i0
		boolean first = true;
		// The flag is shared across all states: only the first state, in map iteration order, that
		// has any incoming PreserveAtZero or Decrement transition is pinned to 1, fixing the scale
		// that psum later divides out.
		nextState:
		for (ControlState ci : states.values()) {
			stationaryDistributionString.append(ControlState.getStatRatioAtZeroVar(ci));
			stationaryDistributionString.append("=");
			
			// PreserveAtZero sources contribute their ratio at zero, while decrement sources below
			// contribute their ratio above zero.
			for (Transition tn : inTransitions.get(TransitionType.PreserveAtZero).get(ci)) {
				// the first state with an incoming transition is fixed to 1
				if (first) {
					stationaryDistributionString.append("1\n");
					first = false;
					// skip the remaining transitions of this state
					continue nextState;
				}
				stationaryDistributionString.append(tn.getProbability()+"*");
				stationaryDistributionString.append(ControlState.getStatRatioAtZeroVar(tn.getOrigin())+"+");
			}
			for (Transition tn : inTransitions.get(TransitionType.Decrement).get(ci)) {
				// the first state with an incoming transition is fixed to 1
				if (first) {
					stationaryDistributionString.append("1\n");
					first = false;
					// skip the remaining transitions of this state
					continue nextState;
				}
				stationaryDistributionString.append(tn.getProbability()+"*");
				stationaryDistributionString.append(ControlState.getStatRatioVar(tn.getOrigin())+"+");
			}
			if (stationaryDistributionString.charAt(stationaryDistributionString.length()-1)=='+')
				stationaryDistributionString.replace(stationaryDistributionString.length()-1, 
						stationaryDistributionString.length(),"\n");
			else
				stationaryDistributionString.append("0\n");
		}
		
		// to make the output look better adding an empty line
		stationaryDistributionString.append("\n");
		
		for (ControlState csi : states.values())  {
			stationaryDistributionString.append(ControlState.getStatRatioVar(csi));
			stationaryDistributionString.append("=");
			// first add the increments from level zero
			for (Transition tn : inTransitions.get(TransitionType.IncrementAtZero).get(csi)) {
				stationaryDistributionString.append(tn.getProbability()+ "*");
				stationaryDistributionString.append(ControlState.getStatRatioAtZeroVar(tn.getOrigin()) + "+");
			}
			// add the incoming preserve transitions
			for (Transition tn : inTransitions.get(TransitionType.Preserve).get(csi)) {
				stationaryDistributionString.append(tn.getProbability()+ "*");
				stationaryDistributionString.append(ControlState.getStatRatioVar(tn.getOrigin())+ "+"); 
			}
				
			// if reachable, add the incoming decrement transitions
			for (ControlState cj : states.values()) {
				// The bracket is opened for every cj and removed again when no decrement source of
				// csi is reachable from cj, so only non-empty groups are printed.
				stationaryDistributionString.append("(");
				for (Transition tn : inTransitions.get(TransitionType.Decrement).get(csi)) {
					
					if (reversedReach.hasPathFromTo(cj, tn.getOrigin())) {
						stationaryDistributionString.append(tn.getProbability()+ "*");
						stationaryDistributionString.append(ControlState.getExpectedNumOfVisitsVar(cj, tn.getOrigin())+ "+");
					}
				}
				// close the bracket, or drop the opening one if nothing was added
				if (stationaryDistributionString.charAt(stationaryDistributionString.length()-1)=='+') {
					stationaryDistributionString.deleteCharAt(stationaryDistributionString.length()-1);
					stationaryDistributionString.append(")*" + ControlState.getStatRatioVar(cj) + "+");
				} else
					stationaryDistributionString.deleteCharAt(stationaryDistributionString.length()-1);
			}
			// get the right string at the end (remove the last '+')
			if (stationaryDistributionString.charAt(stationaryDistributionString.length()-1)=='+')
				stationaryDistributionString.replace(stationaryDistributionString.length()-1, 
					stationaryDistributionString.length(),"\n");
			else
				stationaryDistributionString.append("0\n");
		}

		// The stationary values are ratios scaled by the pinned state; psum sums the ratios at
		// zero and, for each state, its ratio times its visits inverse, and every ratio is divided
		// by it to normalise.
		stationaryDistributionString.append("\n");

		// psum
		stationaryDistributionString.append("psum=");
		for (ControlState ci : states.values()) 
			stationaryDistributionString.append(ControlState.getStatRatioAtZeroVar(ci) + "+");
		
		for (ControlState ci : states.values()) 
			 stationaryDistributionString.append(
					 ControlState.getNumOfVisitsInverseVar(ci) + "*" + 
							 ControlState.getStatRatioVar(ci) + "+");
		
		// to make the output look better adding an empty line
		stationaryDistributionString.replace(stationaryDistributionString.length()-1, 
				stationaryDistributionString.length(),"\n\n");

		for (ControlState ci : states.values())
			stationaryDistributionString.append(ControlState.getStationaryAtZeroVar(ci) + 
					"=" + ControlState.getStatRatioAtZeroVar(ci) + "/psum\n");
		for (ControlState ci : states.values())
			stationaryDistributionString.append(ControlState.getStationaryVar(ci) + 
				"=" + ControlState.getStatRatioVar(ci) + "/psum\n");
		
		stream.println(stationaryDistributionString.toString());
	}

	/**
	 * Gets all possible interstates between two states.
	 * 
	 * The interstates are all states c.s.t. there is an increment from c to target,
	 * such that there is a path from origin to c (excluded) 
	 * (e.g. through preserve and decrement transitions)
	 *
	 * @param origin   the starting state
	 * @param target the target state
	 * @return a list of all possible interstates between <code>origin</code> and <code>target</code>
	 */
	public ArrayList<ControlState> getAllPossibleInterstates(ControlState origin, ControlState target) {
		// The forward cache is not built here; callers must build it first, as the output methods
		// do.
		return reachability.getAllPossibleInterstates(origin, target);
	}

	public ArrayList<ControlState> getReversedAllPossibleInterstates(ControlState origin, ControlState target) {
		// The reversed cache is not built here; outputStationaryDistribuationEquations or
		// getQBDReversedReachability must run first.
		return (reversedReach.getAllPossibleInterstates(origin, target));
	}

	/**
	 * Checks if there is a connection from one state to another, e.g., there is a transition from <code>origin</code> to <code>target</code> 
	 * or a path: <code>origin</code> --> AState --> AState --> <code>target</code>.
	 *
	 * @param origin The origin state
	 * @param target The target state
	 * @return true if the target is reachable from the origin
	 */
	public boolean isReachableFrom(ControlState origin, ControlState target) {
		return reachability.hasPathFromTo(origin, target);
	}

	public boolean isReversedReachableFrom(ControlState target, ControlState origin) {
		// This one builds the reversed cache on demand, unlike getReversedAllPossibleInterstates.
		return getQBDReversedReachability().hasPathFromTo(target, origin);
	}

	/**
	 * @return the QBD reachability parameters
	 */
	public QBDReachability getQBDReachability() {
		if (reachability == null)
			reachability = new QBDReachability(this);
		return reachability;
	}

	public QBDReversedReachability getQBDReversedReachability() {
		if (reversedReach == null)
			reversedReach = new QBDReversedReachability(this);
		return reversedReach;
	}

	/**
	 * Instantiates a new qBD model.
	 */
	public QBDModel() {
		
	}
	
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("QBD with ").append(this.states.size()).append(
				" control state(s):\n");
		// States are listed by name in hash map order, so the order is unspecified.
		str.append(this.states.keySet().toString());

		return str.toString();
	}


}
