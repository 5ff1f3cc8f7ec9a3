package uk.ac.ed.inf.reproma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Drives the real main window (run under Xvfb: xvfb-run -a mvn test) through its own menu items, with
 * the text a user types set into the tabs. Dialogs are answered from Display.timerExec as a user would:
 * SWT dialogs through their widgets, the native file dialog by typing the path as key events.
 */
class MainWindowTest {
	/** x = 2/3 + 1/3 x^2 terminates with probability 1. */
	static final String RMC = "A(1, 1) {\n x = call A;\n y = call A;\n entry 0: 2/3 exit 0, 1/3 call x[0];\n"
			+ " return x[0]: call y[0];\n return y[0]: exit 0;\n}\n";
	static final String RSSG = "A(1, 1) {\n x = call A;\n entry 0: goto u;\n max u: exit 0, call x[0];\n"
			+ " return x[0]: exit 0;\n}\n";
	static final String SCFG = "S -> S S 1/3\nS -> a 2/3\n";
	static final String QBD = "q1 -> q1 inc 1/3 .\nq1 -> q2 dec 2/3 .\nq2 -> q1 dec 1 .\n";
	/** x = y = 0.5 in one component, z = 0.25 in another. */
	static final String LINEAR = "x = 0.5*y + 0.25\ny = 0.5*x + 0.25\nz = 0.25\n";
	/** Optimum of the two players x = 0.35, y = 0.5. */
	static final String GAME = "x = max(0.5*y + 0.1, 0.3)\ny = min(0.5*x + 0.4, 0.5)\n";

	static final Display display = Display.getDefault();
	final List<Runnable> timers = new ArrayList<Runnable>();
	Main main;
	@TempDir
	Path dir;

	@BeforeEach
	void open() {
		main = new Main();
		main.createContents();
		main.shell.open();
	}

	@AfterEach
	void close() {
		cancelAnswers();
		main.shell.dispose();
	}

	void cancelAnswers() {
		for (Runnable r : timers)
			display.timerExec(-1, r);
		timers.clear();
	}

	// ---- the user's hands ----

	/** The menu item at path, e.g. "Run/Find solution/Basic Iteration", found by its text. */
	MenuItem item(String path) {
		Menu menu = main.shell.getMenuBar();
		MenuItem found = null;
		for (String name : path.split("/")) {
			found = Arrays.stream(menu.getItems()).filter(i -> i.getText().trim().equals(name)).findFirst()
					.orElseThrow(() -> new AssertionError("no menu item " + path));
			menu = found.getMenu();
		}
		return found;
	}

	/**
	 * Clicks the menu item: a radio item first unchecks its checked neighbour, a check item toggles. The
	 * answers given for its dialogs end with it.
	 */
	void select(String path) {
		MenuItem i = item(path);
		assertTrue(i.isEnabled(), path + " is disabled");
		if ((i.getStyle() & SWT.RADIO) != 0)
			for (MenuItem o : i.getParent().getItems())
				if (o != i && (o.getStyle() & SWT.RADIO) != 0 && o.getSelection()) {
					o.setSelection(false);
					o.notifyListeners(SWT.Selection, new Event());
				}
		if ((i.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0)
			i.setSelection((i.getStyle() & SWT.RADIO) != 0 || !i.getSelection());
		i.notifyListeners(SWT.Selection, new Event());
		cancelAnswers();
	}

	/** Clicks a dialog button, a radio one as select does. */
	static void click(Button b) {
		assertTrue(b.isEnabled(), b.getText() + " is disabled");
		if ((b.getStyle() & SWT.RADIO) != 0) {
			for (Control o : b.getParent().getChildren())
				if (o != b && (o.getStyle() & SWT.RADIO) != 0 && ((Button) o).getSelection()) {
					((Button) o).setSelection(false);
					o.notifyListeners(SWT.Selection, new Event());
				}
			b.setSelection(true);
		}
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** The control of that type below c whose text (trimmed) is text, or the first one when text is null. */
	static <T extends Control> T find(Composite c, Class<T> type, String text) {
		for (Control k : c.getChildren()) {
			if (type.isInstance(k) && (text == null || k instanceof Button && ((Button) k).getText().trim().equals(text)
					|| k instanceof Group && ((Group) k).getText().equals(text)))
				return type.cast(k);
			if (k instanceof Composite) {
				T t = find((Composite) k, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	StyledText tab(String name) {
		TabFolder folder = find(main.shell, TabFolder.class, null);
		for (TabItem t : folder.getItems())
			if (t.getText().equals(name)) {
				folder.setSelection(t);
				return (StyledText) t.getControl();
			}
		return fail("no tab " + name);
	}

	String log() {
		return find(main.shell, Text.class, null).getText();
	}

	void later(int ms, Runnable r) {
		timers.add(r);
		display.timerExec(ms, r);
	}

	/** Once the dialog titled title is open and waits for the user, does in it what user does. */
	void answer(String title, Consumer<Shell> user) {
		later(50, new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if (s.getText().equals(title) && s.isVisible()) {
						// timers also run while the shell opens, the dialog's own loop runs this
						display.asyncExec(() -> user.accept(s));
						return;
					}
				later(50, this);
			}
		});
	}

	/** Types value into the number dialog titled title and presses OK. */
	void number(String title, String value) {
		answer(title, s -> {
			find(s, Text.class, null).setText(value);
			click(find(s, Button.class, "OK"));
		});
	}

	/** Answers the coming file dialog: Ctrl+L, Ctrl+A, the path, Enter; again should it have missed the keys. */
	void fileDialog(Path file) {
		later(700, new Runnable() {
			public void run() {
				key(SWT.CTRL, 'l');
				key(SWT.CTRL, 'a');
				later(300, () -> {
					for (char c : file.toString().toCharArray())
						key(0, c);
					later(300, () -> key(0, '\r'));
				});
				later(3000, this);
			}
		});
	}

	static void key(int modifier, char c) {
		if (modifier != 0)
			post(SWT.KeyDown, modifier, '\0');
		post(SWT.KeyDown, c == '\r' ? SWT.CR : 0, c);
		post(SWT.KeyUp, c == '\r' ? SWT.CR : 0, c);
		if (modifier != 0)
			post(SWT.KeyUp, modifier, '\0');
	}

	static void post(int type, int keyCode, char c) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = c;
		display.post(e);
	}

	/** New model of that kind with the source typed in, then Run > Parse. */
	void parse(String kind, String source) {
		select("File/New/" + kind + " source");
		tab("Source").setText(source);
		select("Run/Parse");
	}

	static String source(String kind) {
		return switch (kind) {
			case "RMC" -> RMC;
			case "RSSG" -> RSSG;
			case "SCFG" -> SCFG;
			default -> QBD;
		};
	}

	/** New equation system with text typed into the Equations tab. */
	void equations(String text) {
		select("File/New/Equation system");
		tab("Equations").setText(text);
	}

	/** The value of variable v in the Solution tab. */
	double value(String v) {
		Matcher m = Pattern.compile("(?m)^" + v + " = (\\S+)$").matcher(tab("Solution").getText());
		assertTrue(m.find(), v + " missing from the solution: " + tab("Solution").getText() + "\nlog: " + log());
		return Double.parseDouble(m.group(1));
	}

	// ---- the tests ----

	/** Main opens the window with its tabs and the memory in the log; File > Quit ends the loop. */
	@Test
	void startShowsTabsAndMemoryAndQuitCloses() {
		main.shell.dispose();
		main = new Main();
		later(100, () -> {
			assertEquals("[Source, Graph, Equations, Solution]", Arrays.toString(Arrays.stream(
					find(main.shell, TabFolder.class, null).getItems()).map(TabItem::getText).toArray()));
			assertTrue(log().matches("PReMo started with maximum available memory: \\d+MB\n"), log());
			assertNotNull(main.shell.getImage());
			assertFalse(item("Run").isEnabled());
			select("File/Quit");
		});
		main.open(display);
		assertTrue(main.shell.isDisposed());
	}

	/** New empties and enables the tab of its kind; Open reads the chosen file into it. */
	@ParameterizedTest
	@CsvSource({ "RMC source, c, Source, Parse", "RSSG source, c, Source, Parse", "SCFG source, rules, Source, Parse",
			"QBD source, pca, Source, Parse", "Equation system, eq, Equations, Find solution/Basic Iteration" })
	void newAndOpenEachKind(String kind, String ext, String tab, String next) throws Exception {
		tab(tab).setText("old");
		select("File/New/" + kind);
		assertEquals("", tab(tab).getText());
		assertTrue(tab(tab).getEnabled() && item("Run/" + next).isEnabled());
		Path file = Files.writeString(dir.resolve("model." + ext), "// typed before\n");
		fileDialog(file);
		select("File/Open/" + kind);
		assertEquals("// typed before\n", tab(tab).getText());
		assertTrue(log().contains("Opening file " + file), log());
		assertTrue(item("Run/" + next).isEnabled());
	}

	/** Parse builds each kind of model and reports it; a source error is logged and its line selected. */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "RMC|Parsing of an RMC succesful|A(1, 1) {\\n entry 0: 1/2 exit 0 @;\\n}\\n",
			"RSSG|Parsing of an RSSG succesful|A(1, 1) {\\n entry 0: 2 call;\\n}\\n",
			"SCFG|Parsing of a SCFG succesful|S -> a 1/2\\nS -> -> 1/2\\n",
			"QBD|Parsing of a QBD succesful|q1 -> q2 inc 1 .\\nq2 -> q1 foo 1 .\\n",
			"QBD|Parsing of a QBD succesful|q1 -> q2 inc 1 @\\n" })
	void parseEachKindAndSelectTheErrorLine(String kind, String done, String wrong) {
		parse(kind, source(kind));
		assertTrue(log().contains(done), log());
		assertTrue(item("Run/Generate Equations").isEnabled());
		tab("Source").setText(wrong.replace("\\n", "\n"));
		select("Run/Parse");
		String[] lines = wrong.split("\\\\n");
		// the QBD parser's lexical error knows no line
		assertEquals(lines.length > 1 ? lines[1] : "", tab("Source").getSelectionText().replace("\n", ""), log());
		assertTrue(log().contains("line " + Math.min(lines.length, 2)), log());
	}

	/** Generate Graph writes the dot text, Export runs dot on it into the chosen file. */
	@ParameterizedTest
	@CsvSource({ "RMC, PostScript, ps, %!PS", "RSSG, PNG, png, \u0089PNG", "RMC, GIF, gif, GIF8",
			"RSSG, JPEG, jpeg, \u00ff\u00d8\u00ff" })
	void generateGraphAndExport(String kind, String entry, String ext, String magic) throws Exception {
		parse(kind, source(kind));
		select("Run/Generate Graph");
		assertTrue(tab("Graph").getText().contains("digraph"), tab("Graph").getText());
		Path file = dir.resolve("graph." + ext);
		fileDialog(file);
		select("File/Export as/" + entry);
		byte[] head = Arrays.copyOf(Files.readAllBytes(file), magic.length());
		assertArrayEquals(magic.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), head, log());
	}

	/** Each Generate Equations entry for each kind writes equations, or its answer in the log. */
	@ParameterizedTest
	@CsvSource({ "RMC, Termination Probability,", "RSSG, Termination Probability,", "SCFG, Termination Probability,",
			"QBD, Termination Probability,", "RMC, Expected time of termination,", "RSSG, Expected time of termination,",
			"SCFG, Expected time of termination,", "QBD, Expected time of termination,", "QBD, Second moment of the time,",
			"QBD, Steady state probabilities,", "RMC, Second moment of the time, not yet supported",
			"RSSG, Second moment of the time, Can not generate", "SCFG, Steady state probabilities, only available for the QBD" })
	void generateEquations(String kind, String entry, String answer) {
		parse(kind, source(kind));
		select("Run/Generate Equations/" + entry);
		if (answer != null) {
			assertTrue(log().contains(answer), log());
			assertFalse(tab("Equations").getEnabled());
		} else {
			assertTrue(log().endsWith("done!\n"), log());
			assertTrue(tab("Equations").getEnabled() && tab("Equations").getText().contains("="));
			assertTrue(item("Run/Find solution/Dense Newton").isEnabled());
		}
	}

	/** Every Find solution entry solves the Equations tab into the Solution tab; SOR asks omega. */
	@ParameterizedTest
	@ValueSource(strings = { "Basic Iteration", "Gauss-Seidel", "SOR method", "Dense Newton", "Sparse Newton",
			"Bad Broyden", "Dense Linear", "Sparse Linear", "Sparse Newton cached" })
	void findSolution(String entry) {
		equations(LINEAR);
		if (entry.startsWith("SOR"))
			number("Omega parameter", "1.2");
		select("Run/Find solution/" + entry);
		assertEquals(0.5, value("x"), 1e-6);
		assertEquals(0.5, value("y"), 1e-6);
		assertEquals(0.25, value("z"), 1e-6);
		assertTrue(log().contains("Solving using the following underlying solver"), log());
	}

	/** The dialog's two stages reach the solver, the first wrapping the second around the chosen solver. */
	@Test
	void strategyImprovementStagesReachTheSolver() {
		equations(GAME);
		answer("Strategy Improvement", s -> {
			Group first = find(s, Group.class, "Apply First"), second = find(s, Group.class, "Apply Second");
			click(find(first, Button.class, "Maximizer"));
			click(find(first, Button.class, "Highest difference"));
			click(find(first, Button.class, "Number of iterations"));
			find(first, Text.class, null).setText("6");
			click(find(second, Button.class, "Minimizer"));
			click(find(second, Button.class, "Random node"));
			click(find(second, Button.class, "Relative tolerance"));
			find(second, Text.class, null).setText("1e-9");
			click(find(s, Button.class, "Save settings"));
		});
		select("Run/Find solution/Strategy Improvement");
		answer("Strategy Improvement", s -> click(find(s, Button.class, "Cancel")));
		select("Run/Find solution/Strategy Improvement");
		assertTrue(item("Run/Find solution/Strategy Improvement").getSelection());
		select("Run/Find solution/Dense Newton");
		assertTrue(log().contains("first:      MAXIMIZER HIGHEST_DIFF Iterations 6.0\nsecond: MINIMIZER RANDOM_NODE "
				+ "Relative 1.0E-9\nThe combined solver is: Max Highest Difference(Min Random Node(Dense Newton(dep)))"), log());
		assertEquals(0.35, value("x"), 1e-6);
		assertEquals(0.5, value("y"), 1e-6);
		assertTrue(tab("Solution").getText().contains("steps: 6,"), tab("Solution").getText());
	}

	/** The Advanced Options, each value asked in its dialog, reach the solver; Cancel changes nothing. */
	@Test
	void advancedOptionsReachTheSolver() {
		equations(LINEAR);
		select("Run/Find solution/Advanced Options/Decompose equations");
		select("Run/Find solution/Advanced Options/Sparse linear solver/Quasi Minimal Residual");
		select("Run/Find solution/Advanced Options/Differentiator/Polynomials in a normal form");
		assertTrue(log().endsWith("Switched to differentiator of polynomials in a normal form.\n"), log());
		number("Tolerance of the solution", "1e-3");
		select("Run/Find solution/Advanced Options/Relative Tolerance");
		assertTrue(log().endsWith("The relative tolerance changed to:0.001\n"), log());
		number("Tolerance of the solution", "1e-10");
		select("Run/Find solution/Advanced Options/-- alter the picked value --");
		select("Run/Find solution/Sparse Linear");
		assertTrue(log().contains("Relative tolerance, picked value for the tolerance: 1.0E-10"), log());
		assertTrue(log().contains("The combined solver is: Linear Sparse Solver(QMR)(nodep)"), log());
		assertTrue(tab("Solution").getText().contains("Components: 1,"), tab("Solution").getText());
		number("Number of iterations to run for", "1");
		select("Run/Find solution/Advanced Options/Number of iterations");
		answer("Tolerance of the solution", s -> click(find(s, Button.class, "Cancel")));
		select("Run/Find solution/Advanced Options/Absolute Tolerance");
		select("Run/Find solution/Basic Iteration");
		assertTrue(log().contains("stopping after 1 iterations"), log());
		assertEquals(0.25, value("x"), 1e-12);
	}

	/** Save as writes the selected tab into the chosen file; a disabled tab is refused in the log. */
	@Test
	void saveAsEachTabAndRefuseADisabledOne() throws Exception {
		parse("RMC", RMC);
		tab("Graph");
		select("File/Save as...");
		assertTrue(log().endsWith("This tab is disabled, can not save the content!\n"), log());
		select("Run/Generate Graph");
		select("Run/Generate Equations/Termination Probability");
		select("Run/Find solution/Dense Newton");
		for (String name : new String[] { "Source.c", "Graph.dot", "Equations.eq", "Solution.sol" }) {
			String text = tab(name.substring(0, name.indexOf('.'))).getText();
			fileDialog(dir.resolve(name));
			select("File/Save as...");
			assertEquals(text, Files.readString(dir.resolve(name)));
		}
	}

	/** Typing in the source editor colours keywords, symbols and comments; Enter keeps the indent. */
	@Test
	void editorColoursKeywordsAndIndentsOnEnter() {
		select("File/New/RMC source");
		StyledText source = tab("Source");
		for (char c : "\tentry 0: exit 0; // end\r".toCharArray()) {
			Event e = new Event();
			e.character = c;
			e.keyCode = c == '\r' ? SWT.CR : c;
			source.notifyListeners(SWT.KeyDown, e);
		}
		assertEquals("\tentry 0: exit 0; // end\n\t", source.getText());
		assertEquals(source.getCharCount(), source.getCaretOffset());
		assertEquals(display.getSystemColor(SWT.COLOR_BLUE), source.getStyleRangeAtOffset(1).foreground);
		assertEquals(display.getSystemColor(SWT.COLOR_BLUE), source.getStyleRangeAtOffset(10).foreground);
		assertEquals(SWT.BOLD, source.getStyleRangeAtOffset(8).fontStyle);
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_GRAY), source.getStyleRangeAtOffset(21).foreground);
		// typing inside a keyword restyles the whole line, so what is left of the keyword loses its colour
		source.setCaretOffset(3);
		Event e = new Event();
		e.keyCode = e.character = 'X';
		source.notifyListeners(SWT.KeyDown, e);
		assertEquals("\tenXtry 0: exit 0; // end\n\t", source.getText());
		assertNull(source.getStyleRangeAtOffset(1));
		assertEquals(display.getSystemColor(SWT.COLOR_BLUE), source.getStyleRangeAtOffset(11).foreground);
	}

	/** Harmless mistakes: an equation without "=" and an empty system are refused in the log, the Solution tab left empty. */
	@Test
	void equationWithoutEqualSignOrEmptySystemIsRefusedInTheLog() {
		equations("x 0.5\n");
		select("Run/Find solution/Dense Newton");
		assertTrue(log().endsWith("No equal sign in the equation: x 0.5\n\n"), log());
		equations("");
		select("Run/Find solution/Dense Newton");
		assertTrue(log().endsWith("The equation system is empty\n"), log());
		assertEquals("", tab("Solution").getText());
	}

	/** The demos with a main print their results; the two dialogs are answered as a user would. */
	@Test
	void demosPrintTheirResults() throws Exception {
		java.io.PrintStream stdout = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			evlania.Stopwatch.main(new String[0]);
			parsers.Number.main(new String[0]);
			parsers.JustifiedStream.main(new String[0]);
			number("Double number input", "0.25");
			DoubleInputDialog.main(new String[0]);
			answer("Strategy Improvement", s -> click(find(s, Button.class, "Save settings")));
			StgImprovementDialog.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String out = printed.toString();
		assertTrue(out.contains("avg: 1.0") && out.contains("\n1/2\n") && out.contains("{\n            3\n")
				&& out.contains("0.25\nfirst:      NONE"), out);
	}
}
