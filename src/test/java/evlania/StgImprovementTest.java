/*
 * Tests the strategy-improvement stages. stagesReachTheOptimum builds a real solver and one or two
 * StgImprovementSolver stages by reflection from their names, solves a small max, min or mixed
 * system, and checks the optimum and the step count. switchesTheNodesItsRuleSays drives an
 * improver by hand: picking start, then for each node the node and its strategy values, then
 * picking stop, after which hasChanged and getNewStrategy give the outcome. For MAX, playing both
 * first choices gives x = 0.25*x + 0.3, so x = 0.4.
 */
package evlania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import evlania.AbstractSolver.ConverganceCriteria;

class StgImprovementTest {
	/** Optimum x = 0.4, y = 0.6. */
	static final String MAX = "x = max(0.5*y + 0.1, 0.3)\ny = max(0.5*x + 0.4, 0.2)\n";
	/** Optimum x = 7/15, y = 1/3. */
	static final String MIN = "x = min(0.5*y + 0.3, 0.6)\ny = min(0.5*x + 0.1, 0.5)\n";
	/** Optimum x = 0.35, y = 0.5. */
	static final String GAME = "x = max(0.5*y + 0.1, 0.3)\ny = min(0.5*x + 0.4, 0.5)\n";

	/**
	 * "MaxRand" loads evlania.MaxRandStgImprovement, which needs a no-argument constructor.
	 */
	static StgImprovement improver(String name) throws Exception {
		return (StgImprovement) Class.forName("evlania." + name + "StgImprovement").getDeclaredConstructor()
				.newInstance();
	}

	/** A stage as Main's applyStgImprovement builds it. */
	static StgImprovementSolver stage(AbstractSolver solver, String improver, ConverganceCriteria stop,
			double value) throws Exception {
		StgImprovementSolver stage = new StgImprovementSolver(solver, improver(improver));
		stage.setCoverganceCriteria(stop);
		// The CSV value is a count under Iterations (6.0 becomes 6 steps) and a tolerance
		// otherwise.
		if (stop == ConverganceCriteria.Iterations)
			stage.setMaxSteps((long) value);
		else
			stage.setTolerance(value);
		return stage;
	}

	@ParameterizedTest
	@CsvSource({
		"MaxRand,,         Absolute,   1e-8, DenseNewtonSolver,  0.4,     0.6",
		"MaxBest,,         Relative,   1e-8, LinearDenseEvlaNia, 0.4,     0.6",
		"MaxParallel,,     Iterations, 6,    GaussSeidelSolver,  0.4,     0.6",
		"MinRand,,         Iterations, 6,    LinearDenseEvlaNia, 0.46667, 0.33333",
		"MinBest,,         Absolute,   1e-8, BroydenBadSolver,   0.46667, 0.33333",
		"MinParallel,,     Relative,   1e-8, DenseNewtonSolver,  0.46667, 0.33333",
		"MaxBest, MinRand, Absolute,   1e-8, DenseNewtonSolver,  0.35,    0.5",
		"MaxRand, MinParallel, Iterations, 5, LinearDenseEvlaNia, 0.35,   0.5",
	})
	void stagesReachTheOptimum(String first, String second, ConverganceCriteria stop, double value,
			String real, double x, double y) throws Exception {
		AbstractSolver solver = (AbstractSolver) Class.forName("evlania." + real).getDeclaredConstructor()
				.newInstance();
		solver.setTolerance(1e-12);
		// As setUpTheSolver nests them: the second stage wraps the solver, the first stage wraps that.
		if (second != null)
			solver = stage(solver, second, ConverganceCriteria.Absolute, 1e-8);
		StgImprovementSolver outer = stage(solver, first, stop, value);
		// Two stages solve GAME; one stage solves MAX or MIN, chosen by the prefix of its improver
		// name.
		double[] v = BroydenAndSparseLinearTest.solve(outer,
				second != null ? GAME : first.startsWith("Max") ? MAX : MIN, "x", "y");
		assertEquals(x, v[0], 1e-5);
		assertEquals(y, v[1], 1e-5);
		if (stop == ConverganceCriteria.Iterations)
			assertEquals((long) value, outer.getSumIter());
	}

	/**
	 * Node a can improve by 0.2, node b by 0.4: Parallel switches both, Best only b, Rand one of
	 * them. A near tie, before (a) or after (c) the strategy played, never switches.
	 */
	@ParameterizedTest
	@CsvSource({ "MaxParallel, 2", "MaxBest, 1", "MaxRand, 1", "MinParallel, 2", "MinBest, 1", "MinRand, 1" })
	void switchesTheNodesItsRuleSays(String name, int switches) throws Exception {
		StgImprovement improver = improver(name);
		// The sign makes each offset below an improvement under either rule: higher values for
		// Max, lower ones for Min.
		double sign = name.startsWith("Max") ? 1 : -1;
		// The returned index is used as the strategy the node plays; (a + 1) % 3 and (a + 2) % 3
		// are a's other two, and 1 - b is b's other one.
		int a = improver.addPlayerNode("a", 3), b = improver.addPlayerNode("b", 2);
		int c = improver.addPlayerNode("c", 2);
		improver.stgPickingStart();
		improver.considerNode("a");
		// A gap of 5e-11 is the near tie, here before the played strategy.
		improver.considerStrategy((a + 1) % 3, 0.5 + sign * 5e-11);
		improver.considerStrategy(a, 0.5);
		improver.considerStrategy((a + 2) % 3, 0.5 + sign * 0.2);
		improver.considerNode("b");
		improver.considerStrategy(b, 0.5);
		improver.considerStrategy(1 - b, 0.5 + sign * 0.4);
		improver.considerNode("c");
		improver.considerStrategy(c, 0.5);
		improver.considerStrategy(1 - c, 0.5 + sign * 5e-11);
		improver.stgPickingStop();
		assertEquals(false, improver.hasChanged("c"));
		boolean aChanged = improver.hasChanged("a");
		if (aChanged)
			assertEquals((a + 2) % 3, improver.getNewStrategy());
		boolean bChanged = improver.hasChanged("b");
		// Parallel switches both a and b; Best and Rand switch exactly one.
		assertEquals(switches, (aChanged ? 1 : 0) + (bChanged ? 1 : 0));
		if (name.endsWith("Best"))
			assertEquals(true, bChanged);
	}
}
