package evlania;

/**
 * Improves the strategies of the minimizer, who plays the min(...) nodes; each step switches only
 * the node with the largest improvement.
 */
public class MinBestStgImprovement extends StgImprovement {

	public MinBestStgImprovement() {
		super(false, Pick.HIGHEST_DIFF);
	}

	@Override
	public String getName() {
		return "Min Highest Difference";
	}
}
