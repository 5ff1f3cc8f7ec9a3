package parsers.rssg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import evlania.JacobiSolver;
import evlania.MaxBestStgImprovement;
import evlania.StgImprovementSolver;
import parsers.rmc.RMCTest;

public class RSSGTest {

	/**
	 * Min calls A twice rather than exit, max exits: A terminates with probability
	 * x = 2/3 x^2 + 1/3, i.e. 1/2.
	 */
	public static final String RSSG = "A(1, 1) {\n"
			+ "  x = call A;\n"
			+ "  y = call A;\n"
			+ "  entry 0: 2/3 goto m, 1/3 goto n;\n"
			+ "  min m: exit 0, call x[0];\n"
			+ "  max n: exit 0, goto m;\n"
			+ "  return x[0]: call y[0];\n"
			+ "  return y[0]: exit 0;\n"
			+ "}\n";

	@Test
	void equationsSolveThroughAStrategyImprover() throws Exception {
		RSSGModel model = new RSSGModel();
		new RSSGParser(new StringReader(RSSG)).Input(model);
		// the improver picks the max nodes' strategies, Jacobi iterates on the min nodes
		assertEquals(0.5, RMCTest.solve(new StgImprovementSolver(new JacobiSolver(), new MaxBestStgImprovement()),
				model, false).get("A_0"), 1e-9);
	}

	@Test
	void errorsComeAsTheRSSGTypesAtTheirLine() {
		assertEquals(2, assertThrows(ParseException.class,
				() -> new RSSGParser(new StringReader("A(1, 1) {\n  entry 0 exit 0;\n}")).Input(new RSSGModel()))
				.currentToken.beginLine);
		assertEquals(2, assertThrows(TokenMgrError.class,
				() -> new RSSGParser(new StringReader("A(1, 1) {\n  # \n}")).Input(new RSSGModel())).errorLine);
	}
}
