package parsers.qbd;

/**
 * The reversed reachability analysis of a QBD, for the steady-state equations: (i, j) is a path when the expected
 * number of visits r_i_j to control state j one level up, before the process returns to the level of control
 * state i, can be positive.
 */
public class QBDReversedReachability extends QBDReachability {

	public QBDReversedReachability(QBDModel model) {
		super(model);
	}

	/**
	 * Adds the paths a transition gives from the paths found so far: an increment i->j gives (i, j); a preserve k->j
	 * with (i, k) gives (i, j); a decrement k->j with (i, c) and (c, k) gives (i, j).
	 */
	@Override
	protected boolean addPaths(Transition tn) {
		boolean changed = false;
		for (ControlState i : model.getControlStates())
			switch (tn.getType()) {
				case Increment:
					if (i.equals(tn.getOrigin()))
						changed |= addPath(i, tn.getEnd());
					break;
				case Preserve:
					if (hasPathFromTo(i, tn.getOrigin()))
						changed |= addPath(i, tn.getEnd());
					break;
				case Decrement:
					if (!getAllPossibleInterstates(i, tn.getOrigin()).isEmpty())
						changed |= addPath(i, tn.getEnd());
					break;
				default:
					break;
			}
		return changed;
	}
}
