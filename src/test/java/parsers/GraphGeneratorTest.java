/*
 * Turns the RMC and RSSG sample models of RMCTest and RSSGTest into DOT text through the
 * RSSG2dotHTML.vm template, then pipes it into the Graphviz dot program. Any text on its standard
 * error or a nonzero exit fails the test, so dot must be on the path.
 */
package parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import parsers.rmc.RMCModel;
import parsers.rmc.RMCParser;
import parsers.rmc.RMCTest;
import parsers.rssg.RSSGModel;
import parsers.rssg.RSSGParser;
import parsers.rssg.RSSGTest;

class GraphGeneratorTest {

	/** Graphviz renders the graph of the model without error or warning (e.g. a wrong port). */
	static void assertRenders(Object model) throws Exception {
		ByteArrayOutputStream graph = new ByteArrayOutputStream();
		GraphGenerator.generate(graph, model, "RSSG2dotHTML.vm");
		Process dot = new ProcessBuilder("dot", "-Tsvg").start();
		// Closing dot's input ends it, so dot can finish.
		try (OutputStream in = dot.getOutputStream()) {
			in.write(graph.toByteArray());
		}
		// Standard output is drained first, so dot does not block on a full pipe.
		dot.getInputStream().transferTo(OutputStream.nullOutputStream());
		// The DOT text is the failure message, to show what dot rejected.
		assertEquals("", new String(dot.getErrorStream().readAllBytes()), graph.toString());
		assertEquals(0, dot.waitFor());
	}

	@Test
	void graphsOfBothModelsRender() throws Exception {
		RMCModel rmc = new RMCModel();
		new RMCParser(new StringReader(RMCTest.RMC)).Input(rmc);
		assertRenders(rmc);
		RSSGModel rssg = new RSSGModel();
		new RSSGParser(new StringReader(RSSGTest.RSSG)).Input(rssg);
		assertRenders(rssg);
	}
}
