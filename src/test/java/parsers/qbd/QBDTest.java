package parsers.qbd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evlania.AbstractSolver;
import evlania.DenseNewtonSolver;

class QBDTest {

	/** Walks down with 2/3 (qW) and with 1/3 (qV); qA goes to qB with reward 3, which comes down to qB or qA. */
	static final String MODEL = "// walks\nqW -> qW dec 2/3 .\nqW -> qW inc 1/3 .\nqV -> qV dec 1/3 .\nqV -> qV inc 2/3 .\n"
			+ "qA -> qB pre 1 (3) .\nqB -> qB dec 1/2 .\nqB -> qA dec 0.5 .\n";

	static QBDModel parse(String source) throws ParseException {
		QBDModel model = new QBDModel();
		new QBDParser(new StringReader(source)).Input(model);
		model.normalizeTransitions();
		return model;
	}

	/** Solves the equations an output writes to the expected values; a variable read but not defined fails. */
	static void assertSolution(Consumer<PrintStream> output, Object... expected) throws Exception {
		ByteArrayOutputStream equations = new ByteArrayOutputStream(), values = new ByteArrayOutputStream();
		output.accept(new PrintStream(equations, true));
		AbstractSolver solver = new DenseNewtonSolver();
		solver.setOutputStream(new PrintStream(values, true));
		solver.addEquations(new ByteArrayInputStream(equations.toByteArray()));
		solver.solve();
		HashMap<String, Double> v = new HashMap<String, Double>();
		for (String line : values.toString().split("\n"))
			if (line.contains(" = "))
				v.put(line.substring(0, line.indexOf(" = ")), Double.valueOf(line.substring(line.indexOf(" = ") + 3)));
		for (int i = 0; i < expected.length; i += 2)
			assertEquals(((Number) expected[i + 1]).doubleValue(), v.get(expected[i]), 1e-6, (String) expected[i]);
	}

	@Test
	void parsesAndNormalizes() throws Exception {
		QBDModel model = parse(MODEL);
		assertEquals("Control state \"qA\" with 1 transitions:\nqA -> qB Preserve 1 (reward 3)\n",
				model.getControlState("qA").toString());
		// weights are scaled per group, a default reward becomes one over the sum
		model = parse("qW -> qW dec 2 . qW -> qW inc 1 . qW -> qW pre0 3/2 . qW -> qW inc0 1/2 (5) .");
		assertEquals("Control state \"qW\" with 4 transitions:\nqW -> qW Decrement 2/3 (reward 1/3)\n"
				+ "qW -> qW Increment 1/3 (reward 1/3)\nqW -> qW PreserveAtZero 3/4 (reward 1/2)\n"
				+ "qW -> qW IncrementAtZero 1/4 (reward 5)\n", model.getControlState("qW").toString());
	}

	@Test
	void terminationRewardAndSecondMoment() throws Exception {
		QBDModel model = parse(MODEL);
		// termination min(1, p/(1-p)); time 1/(2p-1), second moment 33, the same for the walk conditioned on ending;
		// a preserve with reward 3 then a decrement: reward 4, second moment 16, also when ending is not sure
		assertSolution(model::outputVarianceEquations, "g_qW_qW", 1, "rw_qW_qW", 3, "q_qW_qW", 33,
				"g_qV_qV", 0.5, "rw_qV_qV", 3, "q_qV_qV", 33, "g_qA_qB", 0.5, "rw_qA_qB", 4, "q_qA_qB", 16);
		// increments with rewards 2 and 5 into qC, which comes down twice with reward 1 each
		model = parse("qA -> qC inc 1 (2) .\nqB -> qC inc 1 (5) .\nqC -> qC dec 1 (1) .\n");
		assertSolution(model::outputExpectedRewardEquations, "g_qA_qC", 1, "rw_qA_qC", 4, "rw_qB_qC", 7);
	}

	@Test
	void steadyState() throws Exception {
		// levels 0 with 1/2, 1 with 1/4, n with 2^-(n+1)
		QBDModel model = parse("qW -> qW dec 2 . qW -> qW inc 1 . qW -> qW pre0 2 . qW -> qW inc0 1 .");
		assertSolution(model::outputStationaryDistribuationEquations, "u0_qW", 0.5, "u_qW", 0.25, "rsum_qW", 2);
	}

	@Test
	void reachabilityLogs() throws Exception {
		QBDModel model = parse("qA -> qA inc 1/2 . qA -> qB dec 1/2 . qB -> qC pre 1 . qC -> qA dec 1 .");
		assertEquals("qA -> qA qB\nqB -> qA\nqC -> qA\n", model.getQBDReachability().toString());
		assertEquals("qA -> qA qB qC\nqB ->\nqC ->\n", model.getQBDReversedReachability().toString());
	}

	@Test
	void commandLineWritesSMC(@TempDir Path dir) throws Exception {
		Path pca = dir.resolve("model.pca");
		Files.writeString(pca, "qW -> qW dec 2/3 .\nqW -> qW inc 1/3 .\n");
		QBD.main(new String[] { dir.resolve("missing.pca").toString(), pca.toString() });
		assertEquals("3 1 1\n1 W W 0.6666666666666666\n3 W W 0.3333333333333333\n0 0 0 0.0\n",
				Files.readString(dir.resolve("model.pca.txt")).replace(System.lineSeparator(), "\n"));
	}

	@Test
	void syntaxErrors() {
		ParseException e = assertThrows(ParseException.class, () -> parse("qA -> qB dec 1/2 .\nqA -> qB 1/2 ."));
		assertEquals(2, e.currentToken.next.beginLine);
		assertThrows(TokenMgrError.class, () -> parse("qA -> qB dec 1/2 $"));
	}
}
