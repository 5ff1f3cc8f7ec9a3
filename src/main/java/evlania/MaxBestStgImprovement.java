package evlania;

/**
 * Improves the strategies of the maximizer, who plays the max(...) nodes; each step switches only
 * the node with the largest improvement.
 */
public class MaxBestStgImprovement extends StgImprovement {

	public MaxBestStgImprovement() {
		super(true, Pick.HIGHEST_DIFF);
	}

	@Override
	public String getName() {
		return "Max Highest Difference";
	}
}
