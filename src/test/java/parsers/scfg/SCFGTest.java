package parsers.scfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import evlania.AbstractSolver;
import evlania.DenseNewtonSolver;

public class SCFGTest {

	static SCFGModel parse(String source) throws Exception {
		SCFGModel model = new SCFGModel();
		new SCFGParser(new StringReader(source)).Input(model);
		return model;
	}

	static String equations(SCFGModel model, boolean time) {
		ByteArrayOutputStream eqs = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(eqs);
		if (time)
			model.outputTerminationTimeEq(ps, 100);
		else
			model.outputEquations(ps, 100);
		ps.flush();
		return eqs.toString();
	}

	/**
	 * The value of n0, the first symbol with a rule, in the solution of the equations, with the
	 * differentiator that the desktop program gives an SCFG.
	 */
	static double solveStart(String equations) throws Exception {
		AbstractSolver solver = new DenseNewtonSolver();
		solver.setDifferentatiorType(AbstractSolver.DifferentiatorType.NormalFormPolynomials);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		solver.setOutputStream(new PrintStream(out));
		solver.setTolerance(1e-12);
		solver.addEquations(new ByteArrayInputStream(equations.getBytes()));
		solver.solve();
		for (String line : out.toString().split("\n"))
			if (line.startsWith("n0 = "))
				return Double.parseDouble(line.substring(5));
		throw new AssertionError("no n0 in " + out);
	}

	@Test
	void grammarIsParsedIntoEquations() throws Exception {
		assertEquals("n0=0.5*n1*n0+1/2\nn1=1.0\n",
				equations(parse("// A is a non-terminal, a and b terminals\nS -> A S 0.5\nS -> 1/2\nA -> a b 1"), false));
	}

	/** S -> S S with p, S -> a with 1-p terminates with probability min(1, (1-p)/p). */
	@Test
	void terminationEquationsSolveToTheKnownProbability() throws Exception {
		assertEquals(0.5, solveStart(equations(parse("S -> S S 2/3\nS -> a 1/3"), false)), 1e-9);
	}

	/** With p = 1/3 the expected time T = 1/3 (1 + 2T) + 2/3 is 3 steps. */
	@Test
	void expectedTimeEquationsSolve() throws Exception {
		assertEquals(3, solveStart(equations(parse("S -> S S 1/3\nS -> a 2/3"), true)), 1e-9);
	}

	/** The rules past the 100th go on a continuation line of their own. */
	@Test
	void symbolWithMoreThan100RulesGivesAValidSystem() throws Exception {
		String eqs = equations(parse("S -> S S 2/3\n" + "S -> a 1/300\n".repeat(100)), false);
		assertTrue(eqs.contains("+n0_1\nn0_1=1/300\n"));
		assertEquals(0.5, solveStart(eqs), 1e-9);
	}

	@Test
	void errorsAreReportedAtTheirLine() {
		assertEquals(2, assertThrows(ParseException.class, () -> parse("S -> S S 1/3\nS a 2/3")).currentToken.beginLine);
		assertEquals(2, assertThrows(TokenMgrError.class, () -> parse("S -> a 1\nS -> # 1")).errorLine);
	}
}
