package evlania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

import evlania.AbstractSolver.ConverganceCriteria;

class BroydenAndSparseLinearTest {

	/** Solves the system as Main does and gives the value of each variable named. */
	static double[] solve(AbstractSolver solver, String eqs, String... names) throws Exception {
		solver.setOutputStream(new PrintStream(OutputStream.nullOutputStream()));
		solver.addEquations(new ByteArrayInputStream(eqs.getBytes()));
		solver.solve();
		double[] values = new double[names.length];
		for (int i = 0; i < names.length; i++)
			values[i] = (Double) solver.djep.getVarValue(names[i]);
		return values;
	}

	/**
	 * Iterations goes on after w, a component of its own, has reached its fixed point exactly:
	 * there the update has nothing to learn from.
	 */
	@ParameterizedTest
	@CsvSource({ "false, Absolute", "true, Iterations" })
	void badBroydenFindsTheLeastSolution(boolean decompose, ConverganceCriteria criterion) throws Exception {
		BroydenBadSolver solver = new BroydenBadSolver();
		solver.setDecompose(decompose);
		solver.setCoverganceCriteria(criterion);
		solver.setTolerance(1e-12);
		// x = 2/3 (the other root is 1); y and z read x and solve to 0.5 (the other root is y = 3).
		double[] v = solve(solver, "x = 0.6*x*x + 0.4\ny = 0.5*y*z + 0.5625*x\nz = 0.5*y + 0.25\nw = 0.5*w + 0.25\n",
				"x", "y", "z", "w");
		assertEquals(2.0 / 3, v[0], 1e-9);
		assertEquals(0.5, v[1], 1e-9);
		assertEquals(0.5, v[2], 1e-9);
		assertEquals(0.5, v[3], 1e-9);
	}

	@ParameterizedTest
	@EnumSource(SparseNewtonSolver.IterativeMethod.class)
	void sparseLinearSolvesWithEachMethod(SparseNewtonSolver.IterativeMethod method) throws Exception {
		LinearSparseEvlaNia solver = new LinearSparseEvlaNia(method);
		solver.setTolerance(1e-12);
		// z is its own component and enters the constants of x; I - A of x, y is symmetric
		// positive definite, as ConjugateGradients needs.
		double[] v = solve(solver, "z = 0.5\nx = 0.5*y + 0.5*z\ny = 0.5*x + 0.25\n", "x", "y", "z");
		assertEquals(0.5, v[0], 1e-9);
		assertEquals(0.5, v[1], 1e-9);
		assertEquals(0.5, v[2], 1e-9);
		// A singular matrix, on which the iterative method breaks down or does not converge,
		// gives infinity as in the dense solver.
		solver = new LinearSparseEvlaNia(method);
		assertEquals(Double.POSITIVE_INFINITY, solve(solver, "x = x + 0.5\n", "x")[0]);
	}
}
