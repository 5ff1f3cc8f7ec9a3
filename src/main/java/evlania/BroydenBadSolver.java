package evlania;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

/**
 * Broyden's "bad" method on f(x) - x = 0: instead of the Jacobian, an estimate of its inverse is
 * kept and updated from the change of f(x) - x over each step, so no derivative is taken.
 */
public class BroydenBadSolver extends NewtonSolver {
	/**
	 * The estimate of the inverse Jacobian of f(x) - x.
	 */
	private DenseMatrix inverse;
	/**
	 * f(x) - x at the start of the last step, and that step; lastF is null before the first step.
	 */
	private DenseVector lastF, lastStep;

	public BroydenBadSolver() {
		maxSteps = 100L;
	}

	/**
	 * Takes no derivative: the inverse estimate starts at -I, so the first step goes to f(x).
	 */
	@Override
	protected void initDiff() {
		inverse = new DenseMatrix(num, num);
		for (int i = 0; i < num; i++)
			inverse.set(i, i, -1);
		lastF = null;
	}

	@Override
	public void doStep() throws Exception {
		super.doStep();
		if (allZero) return;
		DenseVector f = new DenseVector(num);
		for (int i = 0; i < num; i++)
			f.set(i, (Double) djep.evaluate(eqs.get(varscc.get(i))));
		f.add(-1, prev);
		if (lastF != null) {
			// With y the change of f(x) - x over the last step s, the update
			// H += (s - H*y) * y^T / (y^T * y) makes H*y = s.
			DenseVector y = f.copy();
			y.add(-1, lastF);
			double yy = y.dot(y);
			// Without a change (a fixed point reached) there is nothing to learn from.
			if (yy != 0)
				inverse.rank1(1 / yy, inverse.multAdd(-1, y, lastStep), y);
		}
		lastF = f;
		lastStep = (DenseVector) inverse.mult(-1, f, new DenseVector(num));
		curr.set(prev);
		curr.add(lastStep);
		for (int i = 0; i < num; i++)
			varscc.get(i).setValue(curr.get(i));
	}

	@Override
	public String getName() {
		return "Bad Broyden" + (decompose ? "(dep)" : "(nodep)");
	}
}
