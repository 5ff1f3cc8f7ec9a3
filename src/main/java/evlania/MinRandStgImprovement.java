package evlania;

/**
 * Improves the strategies of the minimizer, who plays the min(...) nodes; each step switches one
 * improvable node drawn at random.
 */
public class MinRandStgImprovement extends StgImprovement {

	public MinRandStgImprovement() {
		super(false, Pick.RANDOM_NODE);
	}

	@Override
	public String getName() {
		return "Min Random Node";
	}
}
