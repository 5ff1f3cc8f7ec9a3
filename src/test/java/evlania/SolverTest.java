/*
 * Runs every solver on two small systems with known least solutions and reads the values back from
 * the "name = value" lines each solver prints. It also checks the number and largest size of
 * components and the step totals. solvers() builds the cross product of convergence criterion,
 * decomposition flag and differentiator for each kind of solver, and solvesKnownSystems runs each
 * case. Further tests cover the error messages and the step cap, the Solve command line writing
 * one .sol file per readable input, SolversComparator run in a JVM of its own, and
 * Utils.inverseGaussSeidel.
 */
package evlania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Named.named;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import org.junit.jupiter.api.Named;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import evlania.AbstractSolver.ConverganceCriteria;
import evlania.AbstractSolver.DifferentiatorType;

class SolverTest {
	/**
	 * Least solution z = u = 0 (a first component whose values all start at 0), x = 2/3 (the other
	 * root is 1), y = 2 - 2*sqrt(7/9); three components, the largest of size 2.
	 */
	static final String POLY = "z = 0.5*z*z + 0.25*u*z\nu = 0.5*z*u\nx = 0.6*x*x + 0.4\n\ny = 1/3*x + 0.25*y*y\n";
	/**
	 * In the z, u, x, y order of solvesKnownSystems: y = 1/3*(2/3) + 0.25*y*y gives y*y - 4*y +
	 * 8/9 = 0, whose roots are 2 ± 2*sqrt(7/9); the smaller one, about 0.236, is the least
	 * solution.
	 */
	static final double[] POLY_SOL = { 0, 0, 2.0 / 3, 2 - 2 * Math.sqrt(7.0 / 9) };
	/** x = 0.6, y = 0.4; three components, the largest of size 2. */
	static final String LIN = "x = 0.25*y + 0.5\ny = 0.25*x + 0.25\nw = x + y\nv = 0.5*v\n";
	/**
	 * In the x, y, w, v order: putting y into x gives x = 0.0625*x + 0.5625, so x = 0.6 and y =
	 * 0.25*0.6 + 0.25 = 0.4; then w = 1, and v = 0 is the only solution of v = 0.5*v.
	 */
	static final double[] LIN_SOL = { 0.6, 0.4, 1, 0 };

	/** Solves the text and reads the values back from what the solver writes. */
	static HashMap<String, Double> solve(AbstractSolver solver, String eqs) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		solver.setOutputStream(new PrintStream(bytes));
		solver.addEquations(new ByteArrayInputStream(eqs.getBytes()));
		solver.solve();
		HashMap<String, Double> values = new HashMap<String, Double>();
		// The printed output is the only source of the values: lines without " = " are skipped,
		// and each key is the text before it.
		for (String line : bytes.toString().split("\n"))
			if (line.contains(" = "))
				values.put(line.split(" = ")[0], Double.valueOf(line.split(" = ")[1]));
		return values;
	}

	/**
	 * The Krylov methods of the sparse Newton solver run on the decomposed system only: on the
	 * whole one, I - J is not symmetric, as ConjugateGradients needs, and the others can break down.
	 */
	static List<Arguments> solvers() {
		// Newton solvers run with every differentiator type.
		List<Named<Supplier<AbstractSolver>>> newton = new ArrayList<Named<Supplier<AbstractSolver>>>();
		newton.add(named("Dense Newton", DenseNewtonSolver::new));
		newton.add(named("Sparse Newton(mod)", SparseNewtonModSolver::new));
		newton.add(named("Sparse Newton", SparseNewtonSolver::new));
		List<Named<Supplier<AbstractSolver>>> krylov = new ArrayList<Named<Supplier<AbstractSolver>>>();
		// Every iterative method but IterativeRefinement; each lambda captures its own m, because
		// the enhanced-for variable is a new effectively final one on each pass.
		for (SparseNewtonSolver.IterativeMethod m : SparseNewtonSolver.IterativeMethod.values())
			if (m != SparseNewtonSolver.IterativeMethod.IterativeRefinement)
				krylov.add(named("Sparse Newton " + m, () -> new SparseNewtonSolver(m)));
		// These solvers take no differentiator, so each runs with General only instead of once per
		// differentiator type.
		List<Named<Supplier<AbstractSolver>>> iterative = List.of(named("Jacobi", JacobiSolver::new),
				named("Gauss Seidel", GaussSeidelSolver::new), named("SOR", () -> new SORSolver(1.1)),
				named("Linear Dense", LinearDenseEvlaNia::new));
		List<Arguments> args = new ArrayList<Arguments>();
		// Each criterion and flag adds 4 iterative cases, 3 Newton cases per differentiator, and
		// the Krylov cases per differentiator only when decomposing.
		for (ConverganceCriteria c : ConverganceCriteria.values())
			for (boolean decompose : new boolean[] { true, false }) {
				for (Named<Supplier<AbstractSolver>> s : iterative)
					args.add(Arguments.of(s, c, decompose, DifferentiatorType.General));
				for (DifferentiatorType d : DifferentiatorType.values()) {
					for (Named<Supplier<AbstractSolver>> s : newton)
						args.add(Arguments.of(s, c, decompose, d));
					for (Named<Supplier<AbstractSolver>> s : krylov)
						if (decompose)
							args.add(Arguments.of(s, c, decompose, d));
				}
			}
		return args;
	}

	@ParameterizedTest
	@MethodSource("solvers")
	void solvesKnownSystems(Supplier<AbstractSolver> make, ConverganceCriteria criterion, boolean decompose,
			DifferentiatorType diff) throws Exception {
		for (String eqs : new String[] { LIN, POLY }) {
			AbstractSolver solver = make.get();
			// LinearDenseEvlaNia rejects non-linear equations (see errorPaths), so it runs on LIN
			// only; comparing by reference works because eqs is always one of the two constants.
			if (solver instanceof LinearDenseEvlaNia && eqs == POLY)
				continue;
			solver.setCoverganceCriteria(criterion);
			solver.setDecompose(decompose);
			solver.setDifferentatiorType(diff);
			// Under Iterations every component runs exactly this cap, as checked below; with the
			// other criteria, reaching the cap would throw and fail the test.
			solver.setMaxSteps(criterion == ConverganceCriteria.Iterations ? 200 : 1000);
			HashMap<String, Double> v = solve(solver, eqs);
			String[] names = eqs == LIN ? new String[] { "x", "y", "w", "v" } : new String[] { "z", "u", "x", "y" };
			for (int i = 0; i < names.length; i++)
				assertEquals((eqs == LIN ? LIN_SOL : POLY_SOL)[i], v.get(names[i]), 1e-6, solver.getName() + " " + names[i]);
			// With decomposition both systems split into three components of sizes 2, 1 and 1;
			// without it, all four variables form one component.
			assertEquals(decompose ? 3 : 1, solver.getNumSCCs());
			assertEquals(decompose ? 2 : 4, solver.getMaxSCC());
			if (criterion == ConverganceCriteria.Iterations)
				assertEquals(solver.maxSteps * solver.getNumSCCs(), solver.getSumIter());
		}
	}

	@Test
	void errorPaths() throws Exception {
		// The second line has no '=', so reading stops with a message that quotes that line.
		Exception e = assertThrows(Exception.class, () -> solve(new JacobiSolver(), "x = 0.5\ny 0.5\n"));
		assertTrue(e.getMessage().startsWith("No equal sign in the equation: y 0.5"));
		e = assertThrows(Exception.class, () -> solve(new JacobiSolver(), "x = 0.5*x + unknown\n"));
		assertTrue(e.getMessage().contains("unknown"), e.getMessage());
		e = assertThrows(Exception.class, () -> solve(new LinearDenseEvlaNia(), "x = 0.6*x*x + 0.4\n"));
		assertTrue(e.getMessage().contains("non-linear"), e.getMessage());
		// The step cap, with the error written every 2 steps until then.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// setPrintErrorPerSteps returns the solver, so the call chains onto the constructor.
		AbstractSolver jacobi = new JacobiSolver().setPrintErrorPerSteps(2);
		jacobi.setMaxSteps(5);
		jacobi.setOutputStream(new PrintStream(bytes));
		jacobi.addEquation("x", "0.6*x*x + 0.4");
		e = assertThrows(Exception.class, jacobi::solve);
		assertTrue(e.getMessage().startsWith("Maximum number of steps (5) reached"), e.getMessage());
		// Five Jacobi steps from 0 do not reach the least root 2/3 of x = 0.6*x*x + 0.4, so the
		// cap throws; only steps 2 and 4 print, and the regex admits no other output.
		assertTrue(bytes.toString().matches("Step 2 error: .*\nStep 4 error: .*\n"), bytes.toString());
	}

	@Test
	void solveWritesASolFilePerFileAndSkipsAMissingOne(@TempDir Path dir) throws Exception {
		Path a = Files.writeString(dir.resolve("a.eq"), LIN);
		String missing = dir.resolve("b.eq").toString();
		// System.out is swapped to capture Solve's messages and restored in finally, so a failing
		// call cannot leave it redirected.
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			// The missing file comes first, which shows that main goes on to the next argument.
			Solve.main(new String[] { missing, a.toString() });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(bytes.toString().contains("File " + missing + " not found! Skipping..."));
		// The output name is the input path with the solver name and the tolerance appended.
		String sol = Files.readString(Path.of(a + "-Linear Dense Solver(dep)-1.0E-8.sol"));
		assertTrue(sol.startsWith("x = 0.6\ny = 0.4\nw = 1.0\nv = 0.0\n"), sol);
		// Exactly one .sol file: the missing input produced none.
		assertEquals(1, dir.toFile().list((d, name) -> name.endsWith(".sol")).length);
	}

	/** Runs SolversComparator on the files in a JVM of its own, as it writes into the working directory. */
	static String compare(Path dir, String... files) throws Exception {
		// Same JDK and class path as the running tests.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "evlania.SolversComparator"));
		command.addAll(List.of(files));
		// The working directory is the temporary one, so the result files land there; the combined
		// output goes to a file, not a pipe that nobody reads.
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(new File(dir.toFile(), "log")).start();
		// A nonzero exit fails here, before any table is read.
		assertEquals(0, p.waitFor());
		return Files.readString(dir.resolve("runs(1.0E-8)_x.txt"));
	}

	@Test
	void solversComparatorWritesItsTables(@TempDir Path dir) throws Exception {
		// Both systems have 4 variables, 3 components and a largest of size 2, hence the two
		// matching row starts checked below.
		Files.writeString(dir.resolve("x-1.eq"), POLY);
		Files.writeString(dir.resolve("x-2.eq"), LIN);
		String runs = compare(dir, "x-1.eq", "x-2.eq");
		// The header has two solver columns, Gauss Seidel(dep) and Sparse Newton(IR)(dep), each
		// split at the decimal point by r@{.}l.
		assertTrue(runs.startsWith("\\begin{longtable}{|c|c|c|c|r@{.}l|r@{.}l|}\\hline\n"
				+ "name & vars & SCCs & maxSCC & \\multicolumn{2}{c|}{Gauss Seidel(dep)}"
				+ " & \\multicolumn{2}{c|}{Sparse Newton(IR)(dep)}\\endhead \\hline\n"), runs);
		assertTrue(runs.contains("x-1 & 4 & 3 & 2 & ") && runs.contains("x-2 & 4 & 3 & 2 & "), runs);
		assertFalse(runs.contains("error"), runs);
		assertTrue(Files.readString(dir.resolve("sol(1.0E-8)_x.txt")).contains("Sparse Newton(IR)(dep) runs: 2"));
		assertTrue(Files.readString(dir.resolve("avgGauss Seidel(dep)-1.0E-8.txt")).startsWith("#Gauss Seidel(dep) eps: 1.0E-8 runs: 2\n4 "));
	}

	/** A file that no solver can read still fills the vars, SCCs and maxSCC cells of its row. */
	@Test
	void solversComparatorKeepsTheColumnsOfAFailedFile(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("x-1.eq"), "x = 0.5\ny 0.5\n");
		// The row still reports 1 variable, 0 components and 0 as the largest, and both solver
		// cells read error.
		assertTrue(compare(dir, "x-1.eq").endsWith("\nx-1 & 1 & 0 & 0 & \\multicolumn{2}{c}{\\bf error!}"
				+ " & \\multicolumn{2}{c}{\\bf error!} \\\\\n"));
	}

	/** Gauss-Seidel on 4x - y = 1, 3y - x = 2, whose solution is x = 5/11, y = 9/11. */
	@Test
	void inverseGaussSeidelConverges() {
		DenseVector x = Utils.inverseGaussSeidel(new DenseMatrix(new double[][] { { 4, 1 }, { 1, 3 } }),
				new DenseVector(new double[] { 1, 2 }), 1e-12);
		// Check: 4*(5/11) - 9/11 = 1 and 3*(9/11) - 5/11 = 2.
		assertEquals(5.0 / 11, x.get(0), 1e-9);
		assertEquals(9.0 / 11, x.get(1), 1e-9);
	}
}
