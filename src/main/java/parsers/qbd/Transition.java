package parsers.qbd;

/*
 * Class representing a transition of a quasi birth-death model: from the origin control state to the end control
 * state with a probability and a reward, changing the level as its type says.
 */

public class Transition {

	/**
	 * The level change: one up, one down or none. The at-zero kinds are the transitions taken at level zero.
	 */
	public enum TransitionType {
		Increment, Decrement, Preserve, IncrementAtZero, PreserveAtZero
	}

	private TransitionType type;
	private ControlState origin, end;
	private parsers.Number probability;
	private parsers.Number reward = new parsers.Number(1, 1);
	/** True until a reward is set. */
	private boolean rewardDefault = true;

	Transition(TransitionType type, ControlState origin, ControlState end, parsers.Number probability) {
		this.type = type;
		this.origin = origin;
		this.end = end;
		this.probability = probability;
	}

	public TransitionType getType() {
		return type;
	}

	public ControlState getOrigin() {
		return origin;
	}

	public ControlState getEnd() {
		return end;
	}

	public parsers.Number getProbability() {
		return probability;
	}

	public void setProbability(parsers.Number probability) {
		this.probability = probability;
	}

	public parsers.Number getReward() {
		return reward;
	}

	public void setReward(parsers.Number reward) {
		this.reward = reward;
		rewardDefault = false;
	}

	public boolean isRewardDefault() {
		return rewardDefault;
	}

	@Override
	public String toString() {
		return origin.getName() + " -> " + end.getName() + " " + type + " " + probability + " (reward " + reward + ")";
	}
}
