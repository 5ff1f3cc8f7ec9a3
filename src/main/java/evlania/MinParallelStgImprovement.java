package evlania;

/**
 * Improves the strategies of the minimizer, who plays the min(...) nodes; each step switches every
 * node that can improve.
 */
public class MinParallelStgImprovement extends StgImprovement {

	public MinParallelStgImprovement() {
		super(false, Pick.PARALLEL);
	}

	@Override
	public String getName() {
		return "Min Parallel";
	}
}
