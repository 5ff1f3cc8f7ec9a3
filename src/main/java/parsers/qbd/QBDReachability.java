package parsers.qbd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The reachability analysis of a QBD: (i, j) is a path when, started in control state i one level up, the process
 * can first come down a level in control state j. The paths are the least relation closed under the rules of
 * <code>addPaths</code>, found by applying the rules to every transition until no new path appears.
 */
public class QBDReachability {

	/** The model analysed. */
	protected QBDModel model;

	/** origin --> the targets of its paths */
	private HashMap<ControlState, HashSet<ControlState>> paths = new HashMap<ControlState, HashSet<ControlState>>();

	public QBDReachability(QBDModel model) {
		this.model = model;
		for (ControlState cs : model.getControlStates())
			paths.put(cs, new HashSet<ControlState>());
		boolean changed = true;
		while (changed) {
			changed = false;
			for (ControlState cs : model.getControlStates())
				for (Transition tn : cs.getTransitions())
					changed |= addPaths(tn);
		}
	}

	/**
	 * Adds the paths a transition gives from the paths found so far: a decrement i->j gives (i, j); a preserve i->k
	 * with (k, j) gives (i, j); an increment i->k with (k, m) and (m, j) gives (i, j).
	 *
	 * @param tn the transition
	 * @return true if a new path was added
	 */
	protected boolean addPaths(Transition tn) {
		boolean changed = false;
		for (ControlState j : model.getControlStates())
			switch (tn.getType()) {
				case Decrement:
					if (j.equals(tn.getEnd()))
						changed |= addPath(tn.getOrigin(), j);
					break;
				case Preserve:
					if (hasPathFromTo(tn.getEnd(), j))
						changed |= addPath(tn.getOrigin(), j);
					break;
				case Increment:
					if (!getAllPossibleInterstates(tn.getEnd(), j).isEmpty())
						changed |= addPath(tn.getOrigin(), j);
					break;
				default:
					break;
			}
		return changed;
	}

	/**
	 * @return true if the path (origin, target) is new
	 */
	protected boolean addPath(ControlState origin, ControlState target) {
		return paths.get(origin).add(target);
	}

	public boolean hasPathFromTo(ControlState origin, ControlState target) {
		return paths.get(origin).contains(target);
	}

	/**
	 * @return every state m with the paths (origin, m) and (m, target)
	 */
	public ArrayList<ControlState> getAllPossibleInterstates(ControlState origin, ControlState target) {
		ArrayList<ControlState> interstates = new ArrayList<ControlState>();
		for (ControlState m : model.getControlStates())
			if (hasPathFromTo(origin, m) && hasPathFromTo(m, target))
				interstates.add(m);
		return interstates;
	}

	/**
	 * One line per control state: its name and the targets of its paths, e.g. "q1 -> q1 q2".
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (ControlState origin : model.getControlStates()) {
			s.append(origin.getName()).append(" ->");
			for (ControlState target : model.getControlStates())
				if (hasPathFromTo(origin, target))
					s.append(" ").append(target.getName());
			s.append("\n");
		}
		return s.toString();
	}
}
