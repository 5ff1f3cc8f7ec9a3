/*
 * Parses the sample RMC, writes its termination-probability or expected-time equations, solves
 * them with JacobiSolver and checks the known values. Other tests check the graph edges of an
 * entry, the RMC command line writing model.eq and model-term.eq, and that each syntax, lexical or
 * semantic error is reported on the line where it is. RMC and solve are public because other test
 * classes use them.
 */
package parsers.rmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import evlania.AbstractSolver;
import evlania.JacobiSolver;

public class RMCTest {

	/**
	 * A terminates with probability 1 in 6 steps on average; main reaches exit 0 with
	 * probability 3/4 and exit 1 with 1/4, in 6.25 steps on average.
	 */
	public static final String RMC = "A(1, 1);\n"
			+ "main(1, 2) {\n"
			+ "  b = call A;\n"
			+ "  entry 0: 3/4 call b[0], 0.25 exit 1;\n"
			+ "  return b[0]: exit 0;\n"
			+ "}\n"
			+ "// A exits at once or calls itself twice\n"
			+ "A(1, 1) {\n"
			+ "  x = call A;\n"
			+ "  y = call A;\n"
			+ "  entry 0: 2/3 exit 0, 1/3 call x[0];\n"
			+ "  return x[0]: goto u;\n"
			+ "  u: call y[0];\n"
			+ "  return y[0]: exit 0;\n"
			+ "}\n";

	/** Solves the equations the model writes to out and gives the value of each variable. */
	public static Map<String, Double> solve(AbstractSolver solver, RMCModel model, boolean time) throws Exception {
		ByteArrayOutputStream eqs = new ByteArrayOutputStream();
		// time selects the expected-time equations instead of the probabilities.
		if (time)
			model.outputTerminationTimeEq(new PrintStream(eqs));
		else
			model.outputEquations(new PrintStream(eqs));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		solver.setOutputStream(new PrintStream(out));
		solver.setTolerance(1e-12);
		solver.addEquations(new ByteArrayInputStream(eqs.toByteArray()));
		solver.solve();
		Map<String, Double> values = new HashMap<String, Double>();
		for (String line : out.toString().split("\n"))
			if (line.contains(" = "))
				values.put(line.split(" = ")[0], Double.valueOf(line.split(" = ")[1]));
		return values;
	}

	@Test
	void equationsSolveToTheKnownValues() throws Exception {
		RMCModel model = new RMCModel();
		new RMCParser(new StringReader(RMC)).Input(model);
		Map<String, Double> p = solve(new JacobiSolver(), model, false);
		// The least root of p = 2/3 + 1/3*p*p, i.e. p*p - 3*p + 2 = 0, whose roots are 1 and 2.
		assertEquals(1, p.get("A_0_ext0"), 1e-9);
		// 3/4 times A's exit probability of 1.
		assertEquals(0.75, p.get("main_0_ext0"), 1e-9);
		assertEquals(0.25, p.get("main_0_ext1"), 1e-9);
		Map<String, Double> t = solve(new JacobiSolver(), model, true);
		assertEquals(6, t.get("A_0_ext0"), 1e-9);
		assertEquals(6.25, t.get("main_0_ext0"), 1e-9);
	}

	/** An edge into an exit ends at the exit's own node of the graph. */
	@Test
	void graphEdgesEndAtTheExitNodes() throws Exception {
		RMCModel model = new RMCModel();
		new RMCParser(new StringReader(RMC)).Input(model);
		Element entry = model.getComponents().stream().filter(c -> c.getName().equals("main")).findFirst().get()
				.getEntries().next();
		// Labels keep the probabilities as written in the source, "3/4" and "0.25".
		String edges = "main_0 -> main_b_0 [ label=\"3/4\" ];\nmain_0 -> main_ext1 [ label=\"0.25\" ];\n";
		assertEquals(edges, entry.getGraphEdges());
		StringWriter printed = new StringWriter();
		entry.printGraph(new PrintWriter(printed, true));
		// printGraph ends its lines with the platform separator, normalized here to "\n".
		assertEquals(edges, printed.toString().replace(System.lineSeparator(), "\n"));
	}

	@Test
	void commandLineWritesBothEquationFiles(@TempDir Path dir) throws Exception {
		Path source = dir.resolve("model.c");
		Files.writeString(source, RMC);
		// main writes model.eq and model-term.eq next to the source, named after it without the .c
		// extension.
		parsers.rmc.RMC.main(new String[] { source.toString() });
		// An edge straight into exit 1 contributes its probability times the constant 1.0.
		assertTrue(Files.readAllLines(dir.resolve("model.eq")).contains("main_0_ext1=3/4*main_b_0_ext1+0.25*1.0"));
		assertTrue(Files.readAllLines(dir.resolve("model-term.eq"))
				.contains("main_b_0_ext1=A_0_ext0+main_b_ret0_ext1"));
	}

	/** The line RMCParser reports for an error in source. */
	static int errorLine(String source) throws Exception {
		try {
			new RMCParser(new StringReader(source)).Input(new RMCModel());
		} catch (ParseException e) {
			// The line of the token that currentToken holds when the parser stops.
			return e.currentToken.beginLine;
		} catch (TokenMgrError e) {
			return e.errorLine;
		}
		// 0 means no error, which never matches an expected line, as lines count from 1.
		return 0;
	}

	/** Each source has its error on the line marked "// error". */
	@ParameterizedTest
	@ValueSource(strings = {
		"A(1, 1) {\n  entry 0 exit 0; // error: no colon\n}",
		"A(1, 1) {\n  entry 0: exit 0; # // error: no such character\n}",
		"A(1, 1) {\n  b = call B; // error: undeclared component\n}",
		"A(1, 1) {\n  entry 0: goto u; // error: undeclared label\n  v: exit 0;\n}",
		"A(1, 1) {\n  entry 0: call b[0]; // error: undeclared box\n}",
		"A(1, 1) {\n  x = call A;\n  entry 0: exit 0;\n  return x[1]: exit 0; // error: A has one exit\n}",
		"A(1, 1) {\n  entry 0: 1/2 exit 0, // error: the probabilities sum to 0.9\n    0.4 exit 0;\n}",
	})
	void errorsAreReportedAtTheirLine(String source) throws Exception {
		// The expected line is the number of lines up to the marker, e.g. "A(1, 1) {\n  entry 0
		// exit 0; " splits into 2; this relies on code standing before the marker on its own line.
		assertEquals(source.substring(0, source.indexOf("// error")).split("\n").length, errorLine(source));
	}
}
