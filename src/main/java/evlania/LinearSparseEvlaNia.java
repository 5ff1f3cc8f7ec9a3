package evlania;

import java.util.ArrayList;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.MatrixSingularException;
import no.uib.cipr.matrix.sparse.CompRowMatrix;
import no.uib.cipr.matrix.sparse.FlexCompRowMatrix;
import no.uib.cipr.matrix.sparse.IterativeSolver;
import no.uib.cipr.matrix.sparse.IterativeSolverNotConvergedException;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

/**
 * Solves a linear component like LinearDenseEvlaNia, but keeps the matrix sparse and solves it with
 * an iterative method of the matrix library.
 */
public class LinearSparseEvlaNia extends LinearDenseEvlaNia {
	private IterativeSolver solver;
	private SparseNewtonSolver.IterativeMethod iterMethod;

	public LinearSparseEvlaNia(SparseNewtonSolver.IterativeMethod iterMethod) {
		this.iterMethod = iterMethod;
	}

	@Override
	public void init(ArrayList<Variable> varscc) throws ParseException {
		super.init(varscc);
		if (allZero) return;
		// The coefficients were gathered in a growing matrix; their pattern fixes the CompRowMatrix.
		matrix = new CompRowMatrix(matrix);
		solver = SparseNewtonSolver.createSolver(iterMethod, curr, tolerance);
	}

	@Override
	protected AbstractMatrix createMatrix() {
		return new FlexCompRowMatrix(num, num);
	}

	@Override
	protected void solveMatrix() throws MatrixSingularException {
		try {
			solver.solve(matrix, consts, curr);
		} catch (IterativeSolverNotConvergedException e) {
			// An iterative method does not see a singular matrix as such: it breaks down or does
			// not converge, which is treated as the singular matrix of the dense solver.
			throw new MatrixSingularException(e.getMessage());
		}
	}

	@Override
	public String getName() {
		StringBuilder sb = new StringBuilder("Linear Sparse Solver");
		SparseNewtonSolver.appendMethod(sb, iterMethod);
		sb.append(decompose ? "(dep)" : "(nodep)");
		return sb.toString();
	}
}
