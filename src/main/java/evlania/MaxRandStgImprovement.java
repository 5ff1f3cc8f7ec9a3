package evlania;

/**
 * Improves the strategies of the maximizer, who plays the max(...) nodes; each step switches one
 * improvable node drawn at random.
 */
public class MaxRandStgImprovement extends StgImprovement {

	public MaxRandStgImprovement() {
		super(true, Pick.RANDOM_NODE);
	}

	@Override
	public String getName() {
		return "Max Random Node";
	}
}
