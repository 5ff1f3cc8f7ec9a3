package evlania;

/**
 * Improves the strategies of the maximizer, who plays the max(...) nodes; each step switches every
 * node that can improve.
 */
public class MaxParallelStgImprovement extends StgImprovement {

	public MaxParallelStgImprovement() {
		super(true, Pick.PARALLEL);
	}

	@Override
	public String getName() {
		return "Max Parallel";
	}
}
