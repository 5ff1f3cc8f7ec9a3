/*
 * Builds an SWT window for editing a model source (RMC, RSSG, SCFG or QBD) or a bare equation
 * system, and runs a pipeline over it: parse the source text into a model, optionally render a Dot
 * graph, generate equations as text, then feed that text to a chosen solver and show its output.
 * Every menu listener forwards to the single inner SystemState, which holds the current model
 * type, the parsed models, the base file name and all solver settings. Menu items are enabled and
 * disabled to enforce the order of steps. New or Open enables only Parse, a successful parse
 * enables graph and equation generation, and generating equations enables Find solution. Editing
 * an already parsed source greys the derived tabs and turns the Run items back off, except Parse.
 */
package uk.ac.ed.inf.reproma;

import com.swtdesigner.SWTResourceManager;

import evlania.AbstractSolver;
import evlania.AbstractSolver.ConverganceCriteria;
import evlania.AbstractSolver.DifferentiatorType;
import evlania.BroydenBadSolver;
import evlania.DenseNewtonSolver;
import evlania.GaussSeidelSolver;
import evlania.JacobiSolver;
import evlania.LinearDenseEvlaNia;
import evlania.LinearSparseEvlaNia;
import evlania.MaxBestStgImprovement;
import evlania.MaxParallelStgImprovement;
import evlania.MaxRandStgImprovement;
import evlania.MinBestStgImprovement;
import evlania.MinParallelStgImprovement;
import evlania.MinRandStgImprovement;
import evlania.SORSolver;
import evlania.SparseNewtonModSolver;
import evlania.SparseNewtonSolver;
import evlania.SparseNewtonSolver.IterativeMethod;
import evlania.StgImprovement;
import evlania.StgImprovementSolver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.nfunk.jep.ParseException;

import parsers.GraphGenerator;
import parsers.qbd.QBDModel;
import parsers.qbd.QBDParser;
import parsers.rmc.RMCModel;
import parsers.rmc.RMCParser;
import parsers.rssg.Component;
import parsers.rssg.RSSGModel;
import parsers.rssg.RSSGParser;
import parsers.scfg.SCFGModel;
import parsers.scfg.SCFGParser;

import uk.ac.ed.inf.reproma.StgImproveSettings.StgImproveFor;

public class Main {
	
	/**
	 * Widget references are kept as fields because SystemState reads or toggles them after
	 * createContents has run; all are null before that call.
	 */
	private MenuItem generalDiffMenuItem;
	private MenuItem polynomialsInNormalMenuItem;
	private MenuItem numberOfIterationsMenuChoice;
	private MenuItem generateEquationsMenuItem;
	private MenuItem relativeToleranceMenuChoice;
	private MenuItem absoluteToleranceMenuChoice;
	private MenuItem decomposeEquationsMenuItem;
	private MenuItem saveAsMenuItem;
	private MenuItem saveMenuItem;
	private Menu exportMenu;
	private MenuItem runMenuItem;
	private MenuItem exportMenuItem;
	private Menu solutionMenu;
	private MenuItem findSolutionMenuItem;
	private MenuItem generateGraphMenuItem;
	private MenuItem parseMenuItem;
	private Menu runMenu;
	private MenuItem newtonsMethodMenuItem;
	private MenuItem sparseNewtonMenuItem;
	private MenuItem stgImproveCheckboxMenuItem;
	private TabItem graphTabItem;
	private TabItem sourceTabItem;
	private TabItem equationsTabItem;
	private TabFolder tabFolder;
	private TabItem solutionTabItem;
	private StyledText solutionStyledText;
	private StyledText graphStyledText;
	private StyledText equationsStyledText;
	private StyledText sourceStyledText;
	private Text statusLog;

	/**
	 * Created in createContents, so open must call that method before touching the shell.
	 */
	protected Shell shell;
	private final static String toleranceDescription = "Tolerance of the solution";
	private final static String omegaDescription = "Omega parameter";
	public static final double defaultRelativeTolerance = 1e-5;
	public static final double defaultAbsoluteTolerance = 1e-8;
	/**
	 * Seeds SystemState.iterationSteps, used when the stopping criterion is a fixed number of
	 * iterations.
	 */
	public static final long defaultSteps = 100;
	
	/**
	 * Seeds SystemState.pickedValue, the single tolerance shared by the absolute and relative
	 * criteria.
	 */
	private static final double defaultTolerance = 1e-8;
	public static final String iterationDescription = "Number of iterations to run for";
	/**
	 * Launch the application
	 * @param args
	 */
	public static void main(String args[]) {
		// Any exception escaping window setup or the event loop is printed, and main then returns.
		try {
			final Main window = new Main();
			window.open(new Display());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window
	 */
	public void open(final Display display) {
		// createContents must run first because it creates the shell that the next lines open and
		// lay out.
		createContents();
		shell.open();
		shell.layout();
		// Adding 500000 before the integer division moves the result towards the nearest megabyte;
		// for example, a maxMemory of 268435456 bytes gives 268935456 / 1048576 = 256 MB.
		statusLog.append("PReMo started with maximum available memory: " + (Runtime.getRuntime()
				.maxMemory() + 500000) / (1024 * 1024) + "MB\n");
		// Event loop that runs until the shell is disposed, which the Quit item does; sleeping
		// when no event is pending avoids a busy wait.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		// The systemState field initializer has already run during construction, so the listeners
		// and disableTab calls below can use it.
		shell = new Shell();
		shell.setLayout(new FormLayout());
		shell.setImage(SWTResourceManager.getImage(Main.class, "/reproma.gif"));
		shell.setSize(500, 450);
		shell.setText("PReMo");

		// The tab folder is pinned to the top, left and right edges here; its bottom is attached
		// further down, once the status-log group exists to attach to.
		tabFolder = new TabFolder(shell, SWT.NONE);
		final FormData formData = new FormData();
		formData.top = new FormAttachment(0, 5);
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		tabFolder.setLayoutData(formData);

		sourceTabItem = new TabItem(tabFolder, SWT.NONE);
		sourceTabItem.setText("Source");

		// The source editor gets auto-indenting on verify and keyword colouring on extended
		// modify. Its plain modify listener tells SystemState that the source changed, so output
		// derived from an earlier parse can be marked stale.
		sourceStyledText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL);
		sourceStyledText.setFont(new Font(shell.getDisplay(), Utils.defaultFont, 9, SWT.NORMAL));
		sourceStyledText.addVerifyListener(new StyledTextIndenting());
		sourceStyledText.addExtendedModifyListener(new StyledTextSyntaxColoring(sourceStyledText,
			new String[] { "entry", "exit", "call", "goto", "return", "min", "max" }));
		sourceStyledText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				systemState.modifySourcePerformed();
			}
		});
		sourceTabItem.setControl(sourceStyledText);
		// All four tabs start grey and disabled until a model or equation system is created or
		// opened.
		systemState.disableTab(sourceStyledText);
		
		graphTabItem = new TabItem(tabFolder, SWT.NONE);
		graphTabItem.setText("Graph");

		graphStyledText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL);
		graphStyledText.setFont(new Font(shell.getDisplay(), Utils.defaultFont, 9, SWT.NORMAL));
		graphStyledText.addExtendedModifyListener(new StyledTextSyntaxColoring(graphStyledText));
		graphTabItem.setControl(graphStyledText);
		systemState.disableTab(graphStyledText);

		equationsTabItem = new TabItem(tabFolder, SWT.NONE);
		equationsTabItem.setText("Equations");

		equationsStyledText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		equationsStyledText.addExtendedModifyListener(new StyledTextSyntaxColoring(equationsStyledText));
		equationsTabItem.setControl(equationsStyledText);
		systemState.disableTab(equationsStyledText);

		solutionTabItem = new TabItem(tabFolder, SWT.NONE);
		solutionTabItem.setText("Solution");

		// The solution view is read-only because only addEquationsAndSolve writes to it.
		solutionStyledText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP
				| SWT.READ_ONLY);
		solutionStyledText.setFont(new Font(shell.getDisplay(), Utils.defaultFont, 9, SWT.NORMAL));
		solutionTabItem.setControl(solutionStyledText);
		systemState.disableTab(solutionStyledText);

		final Group group = new Group(shell, SWT.NONE);
		// Attaching the folder's bottom to the group's top makes the tabs fill whatever height the
		// status log leaves free.
		formData.bottom = new FormAttachment(group, 0, SWT.TOP);
		final FormData formData_1 = new FormData();
		// The group spans from 122 pixels above the shell's bottom edge to 5 pixels above it, so
		// the log is about 117 pixels high whatever the window size.
		formData_1.top = new FormAttachment(100, -122);
		formData_1.bottom = new FormAttachment(100, -5);
		formData_1.right = new FormAttachment(tabFolder, 0, SWT.RIGHT);
		formData_1.left = new FormAttachment(tabFolder, 0, SWT.LEFT);
		group.setLayoutData(formData_1);
		group.setText("Status Log");
		group.setLayout(new FillLayout());

		statusLog = new Text(group, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);

		final Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);

		final MenuItem fileMenuItem = new MenuItem(menu, SWT.CASCADE);
		fileMenuItem.setText(" File ");

		final Menu menu_1 = new Menu(fileMenuItem);
		fileMenuItem.setMenu(menu_1);

		// Each New item resets the base file name and prepares empty tabs for its model kind.
		final MenuItem newMenuItem = new MenuItem(menu_1, SWT.CASCADE);
		newMenuItem.setText("New");

		final Menu menu_2 = new Menu(newMenuItem);
		newMenuItem.setMenu(menu_2);

		final MenuItem newRMCMenuItem = new MenuItem(menu_2, SWT.NONE);
		newRMCMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.newRMCPerformed();
			}
		});
		newRMCMenuItem.setText("RMC source");

		final MenuItem newRSSGMenuItem = new MenuItem(menu_2, SWT.NONE);
		newRSSGMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.newRSSGPerformed();
			}
		});
		newRSSGMenuItem.setText("RSSG source");

		final MenuItem newSCFGMenuItem = new MenuItem(menu_2, SWT.NONE);
		newSCFGMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.newSCFGPerformed();
			}
		});
		newSCFGMenuItem.setText("SCFG source");

		final MenuItem newQBDMenuItem = new MenuItem(menu_2, SWT.NONE);
		newQBDMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.newQBDPerformed();
			}
		});
		newQBDMenuItem.setText("QBD source");
		
		final MenuItem newEquationsMenuItem = new MenuItem(menu_2, SWT.NONE);
		newEquationsMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.newEquationPerformed();
			}
		});
		newEquationsMenuItem.setText("Equation system");

		// Each Open item asks for a file with extensions suited to the model kind, then loads it
		// into the source or equations tab.
		final MenuItem openMenuItem = new MenuItem(menu_1, SWT.CASCADE);
		openMenuItem.setText("Open");

		final Menu menu_3 = new Menu(openMenuItem);
		openMenuItem.setMenu(menu_3);

		final MenuItem openRMCMenuItem = new MenuItem(menu_3, SWT.NONE);
		openRMCMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.openRMCPerformed();
			}
		});
		openRMCMenuItem.setText("RMC source");

		final MenuItem openRSSGMenuItem = new MenuItem(menu_3, SWT.NONE);
		openRSSGMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.openRSSGPerformed();
			}
		});
		openRSSGMenuItem.setText("RSSG source");

		final MenuItem openSCFGMenuItem = new MenuItem(menu_3, SWT.NONE);
		openSCFGMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.openSCFGPerformed();
			}
		});
		openSCFGMenuItem.setText("SCFG source");

		final MenuItem openQBDMenuItem = new MenuItem(menu_3, SWT.NONE);
		openQBDMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.openQBDPerformed();
			}
		});
		openQBDMenuItem.setText("QBD source");
		
		final MenuItem openEquationsMenuItem = new MenuItem(menu_3, SWT.NONE);
		openEquationsMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.openEquationPerformed();
			}
		});
		openEquationsMenuItem.setText("Equation system");

		saveAsMenuItem = new MenuItem(menu_1, SWT.NONE);
		saveAsMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.saveAsPerformed();
			}
		});
		// Enabled by setupNewModel or setupNewEquationSystem once there is something to save.
		saveAsMenuItem.setEnabled(false);
		saveAsMenuItem.setText("Save as...");

		new MenuItem(menu_1, SWT.SEPARATOR);

		exportMenuItem = new MenuItem(menu_1, SWT.CASCADE);		
		// Stays disabled until generateGraphPerformed has filled the graph tab, because exporting
		// renders that tab's text with Dot.
		exportMenuItem.setEnabled(false);
		exportMenuItem.setText("Export as");

		exportMenu = new Menu(exportMenuItem);
		exportMenuItem.setMenu(exportMenu);

		final MenuItem psMenuItem = new MenuItem(exportMenu, SWT.NONE);
		psMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.exportPostScriptPerformed();
			}
		});
		psMenuItem.setText("PostScript");

		final MenuItem pngMenuItem = new MenuItem(exportMenu, SWT.NONE);
		pngMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.exportPNGPerformed();
			}
		});
		pngMenuItem.setText("PNG");

		final MenuItem gifMenuItem = new MenuItem(exportMenu, SWT.NONE);
		gifMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.exportGIFPerformed();
			}
		});
		gifMenuItem.setText("GIF");

		final MenuItem jpgMenuItem = new MenuItem(exportMenu, SWT.NONE);
		jpgMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.exportJPEGPerformed();
			}
		});
		jpgMenuItem.setText("JPEG");

		new MenuItem(menu_1, SWT.SEPARATOR);

		final MenuItem quitMenuItem = new MenuItem(menu_1, SWT.NONE);
		quitMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposing the shell ends the event loop in open.
				shell.dispose();
			}
		});
		quitMenuItem.setText("Quit");

		runMenuItem = new MenuItem(menu, SWT.CASCADE);
		runMenuItem.setText(" Run  ");
		// The whole Run menu is unreachable until a model or equation system has been set up.
		runMenuItem.setEnabled(false);

		runMenu = new Menu(runMenuItem);
		runMenuItem.setMenu(runMenu);

		parseMenuItem = new MenuItem(runMenu, SWT.NONE);
		parseMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.parsePerformed();
			}
		});
		parseMenuItem.setText("Parse");

		generateGraphMenuItem = new MenuItem(runMenu, SWT.NONE);
		generateGraphMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.generateGraphPerformed();
			}
		});
		generateGraphMenuItem.setText("Generate Graph");

		// Four kinds of equations can be generated; each handler checks the current model type and
		// refuses the kinds it does not support.
		generateEquationsMenuItem = new MenuItem(runMenu, SWT.CASCADE);
		generateEquationsMenuItem.setText("Generate Equations");

		final Menu menu_4 = new Menu(generateEquationsMenuItem);
		generateEquationsMenuItem.setMenu(menu_4);

		final MenuItem makeTermEqMenuItem = new MenuItem(menu_4, SWT.NONE);
		makeTermEqMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.generateTerminationEquationsPerformed();
			}
		});
		makeTermEqMenuItem.setText("Termination Probability");

		final MenuItem makeTerminationTimeMenuItem = new MenuItem(menu_4, SWT.NONE);
		makeTerminationTimeMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.generateExptectedTimeOfTerminationPerformed();
			}
		});
		makeTerminationTimeMenuItem.setText("Expected time of termination");

		final MenuItem makeVarianceEqMenuItem = new MenuItem(menu_4, SWT.NONE);
		makeVarianceEqMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.generateSecondMomentEqPerformed();
			}
		});
		makeVarianceEqMenuItem.setText("Second moment of the time");

		final MenuItem makeSteadyStateEqMenuItem = new MenuItem(menu_4, SWT.NONE);
		makeSteadyStateEqMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.generateSteadyStateEqPerformed();
			}
		});
		makeSteadyStateEqMenuItem.setText("Steady state probabilities");

		findSolutionMenuItem = new MenuItem(runMenu, SWT.CASCADE);
		findSolutionMenuItem.setText("Find solution");

		// Each solver item builds a fresh base solver and hands it to addEquationsAndSolve, which
		// applies the current settings before solving.
		solutionMenu = new Menu(findSolutionMenuItem);
		findSolutionMenuItem.setMenu(solutionMenu);

		final MenuItem basicIterationMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		basicIterationMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.basicIterationPerformed();
			}
		});
		basicIterationMenuItem.setText("Basic Iteration");

		final MenuItem gaussSeidelMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		gaussSeidelMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.gaussSeidelPerformed();
			}
		});
		gaussSeidelMenuItem.setText("Gauss-Seidel");

		final MenuItem sorMethodMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		sorMethodMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.sorMethodPerfomed();
			}
		});
		sorMethodMenuItem.setText("SOR method");

		newtonsMethodMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		newtonsMethodMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.newtonsMethodPerformed();
			}
		});
		newtonsMethodMenuItem.setText("Dense Newton");

		sparseNewtonMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		sparseNewtonMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.sparseNewtonMethodPerformed();
			}
		});
		sparseNewtonMenuItem.setText("Sparse Newton");

		new MenuItem(solutionMenu, SWT.SEPARATOR);

		final MenuItem badBroydenMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		badBroydenMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.badBroydenMethodPerformed();
			}
		});
		badBroydenMenuItem.setText("Bad Broyden");

		final MenuItem denseLinearMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		denseLinearMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.denseLinearMethodPerformed();
			}
		});
		denseLinearMenuItem.setText("Dense Linear");

		final MenuItem sparseLinearMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		sparseLinearMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.sparseLinearMethodPerformed();
			}
		});
		sparseLinearMenuItem.setText("Sparse Linear");

		final MenuItem sparseNewtonCachedMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		sparseNewtonCachedMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.sparseNewtonCachedMethodPerformed();
			}
		});
		sparseNewtonCachedMenuItem.setText("Sparse Newton cached");

		new MenuItem(solutionMenu, SWT.SEPARATOR);
		
		// Clicking a CHECK item toggles its mark at once; stgImproveCheckboxSelected then
		// overwrites that mark from the dialog's result.
		stgImproveCheckboxMenuItem = new MenuItem(solutionMenu, SWT.CHECK);
		stgImproveCheckboxMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.stgImproveCheckboxSelected();
			}
		});
		stgImproveCheckboxMenuItem.setText("Strategy Improvement");

		new MenuItem(solutionMenu, SWT.SEPARATOR);

		final MenuItem advancedOptionsMenuItem = new MenuItem(solutionMenu, SWT.CASCADE);
		advancedOptionsMenuItem.setText("Advanced Options");

		final Menu menu_3a = new Menu(advancedOptionsMenuItem);
		advancedOptionsMenuItem.setMenu(menu_3a);

		decomposeEquationsMenuItem = new MenuItem(menu_3a, SWT.CHECK);
		// Read at solve time by setUpTheSolver, so toggling it affects only later runs.
		decomposeEquationsMenuItem.setSelection(true);
		decomposeEquationsMenuItem.setText("Decompose equations");

		new MenuItem(menu_3a, SWT.SEPARATOR);

		// SWT sends selection events to the radio item losing its mark as well as the one gaining
		// it, so each handler acts only when its own item ends up selected.
		absoluteToleranceMenuChoice = new MenuItem(menu_3a, SWT.RADIO);
		absoluteToleranceMenuChoice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (absoluteToleranceMenuChoice.getSelection())
					systemState.abosoluteTolerancePerformed();
			}
		});
		absoluteToleranceMenuChoice.setSelection(true);
		absoluteToleranceMenuChoice.setText("Absolute Tolerance");

		relativeToleranceMenuChoice = new MenuItem(menu_3a, SWT.RADIO);
		relativeToleranceMenuChoice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (relativeToleranceMenuChoice.getSelection())
					systemState.relativeTolerancePerformed();
			}
		});
		relativeToleranceMenuChoice.setText("Relative Tolerance");

		numberOfIterationsMenuChoice = new MenuItem(menu_3a, SWT.RADIO);
		numberOfIterationsMenuChoice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (numberOfIterationsMenuChoice.getSelection())
					systemState.specifiedNumberOfIterationPerformed();
			}
		});
		numberOfIterationsMenuChoice.setText("Number of iterations");

		// Re-prompts for the value of whichever criterion is current, without changing the
		// criterion.
		final MenuItem alterThePickedValueMenuItem = new MenuItem(menu_3a, SWT.NONE);
		alterThePickedValueMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.alterThePickedValuePerformed();
			}
		});
		alterThePickedValueMenuItem.setSelection(true);
		alterThePickedValueMenuItem.setText("-- alter the picked value --");

		new MenuItem(menu_3a, SWT.SEPARATOR);

		final MenuItem differentiatorMenuItem = new MenuItem(menu_3a, SWT.CASCADE);
		differentiatorMenuItem.setText("Differentiator");

		final Menu menu_6 = new Menu(differentiatorMenuItem);
		differentiatorMenuItem.setMenu(menu_6);

		// These radios are also set by the code whenever a new model is set up, because each model
		// kind picks its own default differentiator.
		generalDiffMenuItem = new MenuItem(menu_6, SWT.RADIO);
		generalDiffMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (generalDiffMenuItem.getSelection())
					systemState.generalDiffSelected();
			}
		});
		generalDiffMenuItem.setText("General purpose");

		polynomialsInNormalMenuItem = new MenuItem(menu_6, SWT.RADIO);
		polynomialsInNormalMenuItem.setSelection(true);
		polynomialsInNormalMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (polynomialsInNormalMenuItem.getSelection())
					systemState.polynomialsInNormalSelected();
			}
		});
		polynomialsInNormalMenuItem.setText("Polynomials in a normal form");

		final MenuItem sparseLinearSolverMenuItem = new MenuItem(menu_3a, SWT.CASCADE);
		sparseLinearSolverMenuItem.setText("Sparse linear solver");

		final Menu menu_7 = new Menu(sparseLinearSolverMenuItem);
		sparseLinearSolverMenuItem.setMenu(menu_7);

		// These handlers only store the choice. The sparse Newton, cached sparse Newton and sparse
		// linear handlers read it when they construct their solver, so a change applies from the
		// next run on.
		final MenuItem biconjugateGradientMenuItem = new MenuItem(menu_7, SWT.RADIO);
		biconjugateGradientMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.iterMethod = IterativeMethod.BiConjugateGradient;
			}
		});
		biconjugateGradientMenuItem.setText("BiConjugate Gradient");

		final MenuItem biConjugateGradientStabilizedMenuItem = new MenuItem(menu_7, SWT.RADIO);
		biConjugateGradientStabilizedMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.iterMethod = IterativeMethod.BiConjugateGradientStabilized;
			}
		});
		biConjugateGradientStabilizedMenuItem.setText("BiConjugate Gradient Stabilized");

		final MenuItem iterativeRefinementMenuItem = new MenuItem(menu_7, SWT.RADIO);
		iterativeRefinementMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.iterMethod = IterativeMethod.IterativeRefinement;
			}
		});
		iterativeRefinementMenuItem.setSelection(true);
		iterativeRefinementMenuItem.setText("Iterative Refinement");

		final MenuItem conjugateGradientsSquaredMenuItem = new MenuItem(menu_7, SWT.RADIO);
		conjugateGradientsSquaredMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.iterMethod = IterativeMethod.ConjugateGradientsSquared;
			}
		});
		conjugateGradientsSquaredMenuItem.setText("Conjugate Gradients Squared");

		final MenuItem quasiMinimalResidualMenuItem = new MenuItem(menu_7, SWT.RADIO);
		quasiMinimalResidualMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				systemState.iterMethod = IterativeMethod.QuasiMinimalResidual;
			}
		});
		quasiMinimalResidualMenuItem.setText("Quasi Minimal Residual");
	}

	/**
	 * Listens for selections on a drop-down tool item. Only a click on the arrow part (detail
	 * ARROW) opens the menu, placed just below the item after converting its bounds to display
	 * coordinates.
	 */
	private static void addDropDown(final ToolItem item, final Menu menu) {

		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.ARROW) {
					Rectangle itemBounds = item.getBounds();
					Point point = new Point(itemBounds.x, itemBounds.y + itemBounds.height);
					point = item.getParent().toDisplay(point);
					menu.setLocation(point.x, point.y);
					menu.setVisible(true);
				}
			}
		});
	}

	/**
	 * Initialized with the instance, before createContents runs, so every listener created there
	 * finds it non-null.
	 */
	SystemState systemState = new SystemState();
	
	/**
	 * Single owner of the application's mutable state. Each parsed model kind has its own field,
	 * and parsePerformed replaces only the field for the current model type. The solver settings
	 * persist across new and opened models.
	 */
	private class SystemState {
		
		/**
		 * NONE until a New or Open action sets it; generation and parsing switch on this value.
		 */
		private ModelType modelType = ModelType.NONE;
		/**
		 * Base name without extension, used to suggest save and export names; the empty string
		 * means no name has been chosen yet.
		 */
		String name = "";
		private RMCModel rmc;
		private RSSGModel rssg;
		private SCFGModel scfg;
		private QBDModel qbd;
		private long iterationSteps = defaultSteps;
		private DifferentiatorType diffType = DifferentiatorType.NormalFormPolynomials;
		private IterativeMethod iterMethod = IterativeMethod.IterativeRefinement;
		private ConverganceCriteria converganceCriteria = ConverganceCriteria.Absolute;
		StgImproveSettings stgImproveSettings = new StgImproveSettings();

		/**
		 * Boxed because it is passed straight to and from DoubleInputDialog.
		 */
		Double pickedValue = defaultTolerance;

		/**
		 * Returns only the RMC model; the other parsed models have no accessor here.
		 */
		public RMCModel getModel() {
			return rmc;
		}
		
		/**
		 * Shows the strategy-improvement dialog preloaded with the current settings, and replaces
		 * the settings with whatever the dialog returns. The check mark is then set from the first
		 * stage alone, so it shows whether that stage is enabled rather than the raw click.
		 */
		public void stgImproveCheckboxSelected() {
			
			final StgImprovementDialog stgImprovementDlg = new StgImprovementDialog(shell);
			stgImprovementDlg.setSettings(stgImproveSettings);
			
			stgImproveSettings = stgImprovementDlg.open();
			
			stgImproveCheckboxMenuItem.setSelection(stgImproveSettings.first.stgImproveFor != StgImproveFor.NONE);
		}

		public void alterThePickedValuePerformed() {
			
			// The prompt depends on the active criterion: an iteration count for Iterations,
			// otherwise the shared tolerance.
			if (converganceCriteria == ConverganceCriteria.Iterations) {
				if (pickIterations())
					statusLog.append(iterationDescription + " changed to:" + iterationSteps + "\n");
			}
			else {
				if (pickTolerance())
					statusLog.append("The tolerance changed to:" + pickedValue + "\n");
			}
		}

		public void specifiedNumberOfIterationPerformed() {
			
			// The criterion changes only if the user confirms a value; on cancel, pickIterations
			// has already restored the radio marks.
			if (pickIterations()) {
				converganceCriteria = ConverganceCriteria.Iterations;
				statusLog.append(iterationDescription + " changed to:" + iterationSteps + "\n");
			}
		}

		private boolean pickIterations() {
			
			final DoubleInputDialog diDialog = new DoubleInputDialog(shell);
			// The count is shown as a double because the dialog edits doubles, and it is truncated
			// back on return; for example, 150.7 becomes 150.
			diDialog.setValue((double) iterationSteps);
			diDialog.setTitle(iterationDescription);
			final Double iterations = diDialog.open();
			
			// A null result means the dialog was cancelled. The radio marks are restored because
			// SWT already moved the mark to the clicked item.
			if (iterations == null) {
				showCriterion();
				return false;
			}
			
			iterationSteps = iterations.longValue();
			
			return true;
		}

		/**
		 * Relative and absolute tolerances share pickedValue, so switching between them keeps the
		 * previous number as the dialog's default.
		 */
		public void relativeTolerancePerformed() {
			
			if (pickTolerance()) {
				converganceCriteria = ConverganceCriteria.Relative;
				statusLog.append("The relative tolerance changed to:" + pickedValue + "\n");
			}
		}

		public void abosoluteTolerancePerformed() {
			
			if (pickTolerance()) {
				converganceCriteria = ConverganceCriteria.Absolute;
				statusLog.append("The absolute tolerance changed to:" + pickedValue + "\n");
			}
		}

		/**
		 * Same pattern as pickIterations, but for the tolerance: returns false on cancel after
		 * restoring the radio marks, and stores the new value otherwise.
		 */
		private boolean pickTolerance() {

			final DoubleInputDialog dialog = new DoubleInputDialog(shell);
			dialog.setValue(pickedValue);
			dialog.setTitle(toleranceDescription);
			Double value = dialog.open();
			
			if (value == null) {
				showCriterion();
				return false;
			}
			
			pickedValue = value;
			
			return true;
		}

		/**
		 * Puts the radio mark back on the criterion in use when its value dialog is canceled.
		 */
		private void showCriterion() {
			// converganceCriteria holds exactly one value, so exactly one of the three radios ends
			// up marked.
			absoluteToleranceMenuChoice.setSelection(converganceCriteria == ConverganceCriteria.Absolute);
			relativeToleranceMenuChoice.setSelection(converganceCriteria == ConverganceCriteria.Relative);
			numberOfIterationsMenuChoice.setSelection(converganceCriteria == ConverganceCriteria.Iterations);
		}

		/**
		 * Only the internal setting and the log change here; SWT has already moved the radio mark.
		 */
		public void polynomialsInNormalSelected() {
			
			diffType = DifferentiatorType.NormalFormPolynomials;
			statusLog.append("Switched to differentiator of polynomials in a normal form.\n");
		}

		public void generalDiffSelected() {
			
			diffType = DifferentiatorType.General;
			statusLog.append("Switched to general purpose differentiator.\n");
		}

		/**
		 * Sets the iteration count without switching the criterion or touching the radio marks;
		 * cancelling leaves everything unchanged.
		 */
		public void specifiedNumberOfIterationSelectionPerformed() {
			
			final DoubleInputDialog diDialog = new DoubleInputDialog(shell);
			diDialog.setValue((double) iterationSteps);
			diDialog.setTitle(iterationDescription);
			final Double iterations = diDialog.open();
			
			if (iterations == null) {
				return;
			}
			
			iterationSteps = iterations.longValue();
			statusLog.append("Number of iterations set to:" + iterationSteps + "\n");
		}

		public void generateTerminationEquationsPerformed() {

			// The equations tab is selected first, so it is in view even if generation is refused
			// below.
			tabFolder.setSelection(equationsTabItem);

			statusLog.append("Generating equations... ");
			
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Output goes to an in-memory buffer that becomes the equations tab's text once
			// complete.
			final PrintStream ps = new PrintStream(new BufferedOutputStream(baos));
			switch (modelType) {
				case RMC:
					rmc.outputEquations(ps);
					break;
				case RSSG:
					for(Component c : rssg.getComponents()){
						// An RSSG with any component having more than one exit is rejected before
						// anything is written, leaving the equations tab untouched.
						if(c.getExitNum()>1){
							statusLog.append("Component "+c.getName()+" has more than 1 exit. Can not generate a valid set of equations!\n");
							return;
						}
					}
					rssg.outputEquations(ps);
					break;
				case SCFG:
					scfg.outputEquations(ps, 100);
					break;
				case QBD:
					// QBD output is followed by a reachability analysis, written to the status log
					// rather than to the equations.
					qbd.outputTerminationEquations(ps);
					statusLog.append("reachability analysis:\n");
					statusLog.append(qbd.getQBDReachability().toString());
					break;
				default:
					// NONE and EQUATIONS fall here; an equation system is typed directly, so there
					// is nothing to generate.
					statusLog.append("No model specified!\n");
					return;
			}

			// The BufferedOutputStream may still hold bytes, so without this flush the equations
			// text could come out truncated or empty.
			ps.flush();
			equationsStyledText.setText(baos.toString());
			enableTab(equationsStyledText);

			// Generated equations unlock every solver item, including Strategy Improvement and
			// Advanced Options.
			findSolutionMenuItem.setEnabled(true);
			enableAllMenuItems(solutionMenu);
			
			if (modelType == ModelType.RSSG) {
			}
			statusLog.append("done!\n");
		}

		/**
		 * Same flow as generateTerminationEquationsPerformed, but both RMC and RSSG are rejected
		 * if any component has more than one exit. NONE and EQUATIONS return with no further log
		 * text.
		 */
		public void generateExptectedTimeOfTerminationPerformed() {
			
			tabFolder.setSelection(equationsTabItem);

			statusLog.append("Generating exptected time of termination equations... ");
			
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final PrintStream ps = new PrintStream(new BufferedOutputStream(baos));
			switch (modelType) {
				case RMC:
					for(parsers.rmc.Component c : rmc.getComponents()){
						if(c.getExitNum()>1){
							statusLog.append("Component "+c.getName()+" has more than 1 exit. Can not generate a valid set of equations!\n");
							return;
						}
					}
					rmc.outputTerminationTimeEq(ps);
					break;
				case RSSG:
					for(Component c : rssg.getComponents()){
						if(c.getExitNum()>1){
							statusLog.append("Component "+c.getName()+" has more than 1 exit. Can not generate a valid set of equations!\n");
							return;
						}
					}
					rssg.outputTerminationTimeEq(ps);
					break;
				case SCFG:				
					scfg.outputTerminationTimeEq(ps, 100);
					break;
				case QBD:
					qbd.outputExpectedRewardEquations(ps);
					statusLog.append("reachability analysis:\n");
					statusLog.append(qbd.getQBDReachability().toString());
					break;
				default:
					return;
			}

			ps.flush();
			equationsStyledText.setText(baos.toString());
			enableTab(equationsStyledText);

			findSolutionMenuItem.setEnabled(true);
			enableAllMenuItems(solutionMenu);

			statusLog.append("done!\n");
		}
		
		/**
		 * Only the QBD model can produce second-moment equations; every other type logs why and
		 * returns before the equations tab changes.
		 */
		public void generateSecondMomentEqPerformed() {
			tabFolder.setSelection(equationsTabItem);

			statusLog.append("Generating equations for the second moment of the termination time... ");
			
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final PrintStream ps = new PrintStream(new BufferedOutputStream(baos));
			switch (modelType) {
				case RMC:
					statusLog.append("This operation is not yet supported for this model.\n");
					
					return;
				case RSSG:
					statusLog.append("Can not generate a valid set of equations for this model.\n");
					return;
				case SCFG:
					statusLog.append("This operation is not yet supported for this model.\n");
					return;
				case QBD:
					qbd.outputVarianceEquations(ps);
					statusLog.append("reachability analysis:\n");
					statusLog.append(qbd.getQBDReachability().toString());
					break;
				default:
					return;
			}

			ps.flush();
			equationsStyledText.setText(baos.toString());
			enableTab(equationsStyledText);

			findSolutionMenuItem.setEnabled(true);
			enableAllMenuItems(solutionMenu);

			statusLog.append("done!\n");
		}
		
		/**
		 * Steady-state equations exist only for QBD. They are followed by the reversed
		 * reachability analysis, unlike the forward analysis logged by the other generators.
		 */
		public void generateSteadyStateEqPerformed() {
			tabFolder.setSelection(equationsTabItem);

			statusLog.append("Generating equations for computing the steady state probabilities... ");
			
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final PrintStream ps = new PrintStream(new BufferedOutputStream(baos));
			switch (modelType) {
				case RMC:
				case RSSG:
				case SCFG:
					statusLog.append("This operation is only available for the QBD model.\n");
					return;
				case QBD:
					qbd.outputStationaryDistribuationEquations(ps);
					statusLog.append("reversed reachability analysis:\n");
					statusLog.append(qbd.getQBDReversedReachability().toString());
					break;
				default:
					return;
			}

			ps.flush();
			equationsStyledText.setText(baos.toString());
			enableTab(equationsStyledText);

			findSolutionMenuItem.setEnabled(true);
			enableAllMenuItems(solutionMenu);

			statusLog.append("done!\n");
		}

		/**
		 * Runs on every change to the source text, including setText from file loading and
		 * clearAllTabs. The condition tests rmc, rssg and scfg; qbd does not take part in it.
		 */
		public void modifySourcePerformed() {
			
			if (rmc != null || rssg != null || scfg != null) {
				exportMenuItem.setEnabled(false);

				graphStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				equationsStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				solutionStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));

				// This also disables Parse, so Parse is re-enabled next as the only way to rebuild
				// the derived tabs.
				disableAllMenuItems(runMenu);
				parseMenuItem.setEnabled(true);
			}
		}

		public void sparseNewtonCachedMethodPerformed() {
			
			// Sparse solvers take the iterative method chosen in the Sparse linear solver submenu
			// at the moment of construction.
			addEquationsAndSolve(new SparseNewtonModSolver(iterMethod));
		}

		public void sparseLinearMethodPerformed() {
			
			addEquationsAndSolve(new LinearSparseEvlaNia(iterMethod));
		}

		public void denseLinearMethodPerformed() {
			
			addEquationsAndSolve(new LinearDenseEvlaNia());
		}

		public void badBroydenMethodPerformed() {
			
			addEquationsAndSolve(new BroydenBadSolver());
		}

		public void sparseNewtonMethodPerformed() {
			
			addEquationsAndSolve(new SparseNewtonSolver(iterMethod));
		}

		public void newtonsMethodPerformed() {
			
			addEquationsAndSolve(new DenseNewtonSolver());
		}

		public void sorMethodPerfomed() {
			
			final DoubleInputDialog diDialog = new DoubleInputDialog(shell);
			// Omega is asked for on every SOR run, defaulting to 1.1; cancelling aborts the run
			// before anything is solved.
			diDialog.setValue(new Double(1.1));
			diDialog.setTitle(omegaDescription);
			Double value = diDialog.open();
			if (value == null) {
				return;
			}
			addEquationsAndSolve(new SORSolver(value));
		}

		public void gaussSeidelPerformed() {
			
			addEquationsAndSolve(new GaussSeidelSolver());
		}

		public void basicIterationPerformed() {
			
			addEquationsAndSolve(new JacobiSolver());
		}

		/**
		 * Wraps the solver in a strategy-improvement solver for one stage of the settings, or
		 * returns it unchanged when that stage is NONE. The improvement class follows from the
		 * player (maximizer or minimizer) and the improvement type. The wrapper gets its own
		 * stopping rule, so it stops independently of the inner solver.
		 */
		private AbstractSolver applyStgImprovement(AbstractSolver solver, StgImproveSettings.Settings stageSettings) {
			
			StgImprovement stgImprovement = null;

			switch (stageSettings.stgImproveFor) {
				case NONE:
					return solver;
				case MAXIMIZER:
					
					switch (stageSettings.stgImproveType) {
						case RANDOM_NODE:
							
							stgImprovement = new MaxRandStgImprovement();
							break;
						case HIGHEST_DIFF:
							
							stgImprovement = new MaxBestStgImprovement();
							break;
						case PARALLEL:
							
							stgImprovement = new MaxParallelStgImprovement();
							break;
					}
					break;
				case MINIMIZER:
					
					switch (stageSettings.stgImproveType) {
						case RANDOM_NODE:
							
							stgImprovement = new MinRandStgImprovement();
							break;
						case HIGHEST_DIFF:
							
							stgImprovement = new MinBestStgImprovement();
							break;
						case PARALLEL:
							
							stgImprovement = new MinParallelStgImprovement();
							break;
					}
					break;
			}

			StgImprovementSolver stgImproSolver = new StgImprovementSolver(solver, stgImprovement);
			stgImproSolver.setCoverganceCriteria(stageSettings.stgImproveStop);
			
			// The stage's value is a double; for an iteration limit it is truncated to a long, for
			// example 20.9 becomes 20.
			if (stageSettings.stgImproveStop == ConverganceCriteria.Iterations)
				stgImproSolver.setMaxSteps(stageSettings.value.longValue());
			else
				stgImproSolver.setTolerance(stageSettings.value);
			return stgImproSolver;
		}

		/**
		 * Applies the global settings (differentiator, criterion, limit and decomposition) to the
		 * base solver, then wraps it. The second stage is applied before the first, so the first
		 * stage ends up outermost; with both enabled the result is first(second(base)).
		 */
		private AbstractSolver setUpTheSolver(AbstractSolver solver) {

			solver.setDifferentatiorType(diffType);
			solver.setCoverganceCriteria(converganceCriteria);

			// Only one of max steps or tolerance is set, matching the active criterion.
			if (converganceCriteria == ConverganceCriteria.Iterations)
				solver.setMaxSteps(iterationSteps);
			else
				solver.setTolerance(pickedValue);

			solver.setDecompose(decomposeEquationsMenuItem.getSelection());

			solver = applyStgImprovement(solver, stgImproveSettings.second);
			solver = applyStgImprovement(solver, stgImproveSettings.first);
			
			return solver;
		}

		/**
		 * Logs the chosen base solver and settings, builds the combined solver, and parses the
		 * current text of the equations tab into it. Output is written to a buffer, flushed, and
		 * shown in the solution tab. Any exception greys the solution tab, logs its message and
		 * keeps the earlier solution text.
		 */
		public void addEquationsAndSolve(AbstractSolver solver) {
			
			try {
				statusLog.append("Solving using the following underlying solver: " + solver.getName() + "\n");
				
				if (converganceCriteria != ConverganceCriteria.Iterations) {
					statusLog.append("with stopping criteria: " + converganceCriteria.toString()
						+ " tolerance, picked value for the tolerance: " + pickedValue);
				} else // iterations criteria
				{
					statusLog.append("with stopping criteria: stopping after " + iterationSteps
							+ " iterations");
				}

				statusLog.append("\nUsing the following strategy improvement:\n");
				statusLog.append(stgImproveSettings.toString());

				solver = setUpTheSolver(solver);
				
				// The equations are read from the tab's current text rather than from a model, so
				// edits made by hand are honoured; getBytes uses the platform default charset.
				solver.addEquations(new ByteArrayInputStream(equationsStyledText.getText().getBytes()));
				statusLog.append("\nThe combined solver is: " + solver.getName() + "\n");
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final PrintStream ps = new PrintStream(new BufferedOutputStream(baos));
				solver.setOutputStream(ps);
				solver.solve();
				// Flush before reading the buffer, for the same reason as when generating
				// equations.
				ps.flush();
				solutionStyledText.setText(baos.toString());
				enableTab(solutionStyledText);
				tabFolder.setSelection(solutionTabItem);
			} catch (IOException e) {
				solutionStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				statusLog.append(e.getMessage() + "\n");
			} catch (ParseException e) {
				solutionStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				statusLog.append(e.getMessage() + "\n");
			} catch (Exception e) {
				solutionStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				statusLog.append(e.getMessage() + "\n");
			}
		}

		public void exportJPEGPerformed() {
			
			exportAs("jpeg");
		}

		public void exportGIFPerformed() {
			
			exportAs("gif");
		}

		public void exportPNGPerformed() {
			
			exportAs("png");
		}

		public void exportPostScriptPerformed() {
			
			exportAs("ps");
		}

		/**
		 * Renders the graph tab's Dot text into a file of the given Dot output type by running the
		 * program at Utils.dotPath. A missing or empty program file makes the user locate it
		 * first, and cancelling that search aborts the export.
		 */
		public void exportAs(String type) {
			
			Process dot;
			BufferedOutputStream bosFile;
			BufferedInputStream bisDot;

			File dotFile = new File(Utils.dotPath);
			if (!dotFile.exists() || dotFile.length() == 0) {
				statusLog.append("Invalid path to the Dot program!\n");
				Utils.dotPath = findFile("dot.exe");
				if (Utils.dotPath == null) {
					statusLog.append("Couldn't find Dot.\n");
					return;
				}
			}

			try {
				// Dot is given only the output format; the graph arrives on its standard input and
				// the image is read from its standard output.
				dot = Runtime.getRuntime().exec(new String[] { Utils.dotPath, "-T" + type });
				dot.getOutputStream().write(graphStyledText.getText().getBytes());
				// Closing stdin gives Dot end-of-input so it can finish rendering.
				dot.getOutputStream().close();

				String fileName;
				if ((fileName = exportFile(name, "." + type, new String[] { "*." + type })) == null) {
					statusLog.append("Export operation canceled.\n");
					// Cancelling the file dialog kills the already running Dot process so it does
					// not linger.
					dot.destroy();
					return;
				}
				// The chosen file name, without extension, becomes the base name for later save
				// and export suggestions.
				name = Utils.removeExtension(fileName);

				// echo Dot's error output to the console
				(new Thread() {
					// Dot's error stream is drained on its own thread, so a full error pipe cannot
					// block Dot while this thread waits on its standard output.
					BufferedReader bufReader = new BufferedReader(new InputStreamReader(dot
							.getErrorStream()));
					String curLine;

					public void run() {
						try {
							while ((curLine = bufReader.readLine()) != null)
								System.out.println(curLine);
							bufReader.close();
						} catch (IOException e) {
						}
					}
				}).start();

				int byteRead;
				bosFile = new BufferedOutputStream(new FileOutputStream(fileName));
				bisDot = new BufferedInputStream(dot.getInputStream());
				byte[] buffer = new byte[100000];
				// Both streams are closed when the copy ends; read returns -1 at end of stream,
				// which stops the loop.
				try (bosFile; bisDot) {
					while ((byteRead = bisDot.read(buffer)) > 0)
						bosFile.write(buffer, 0, byteRead);
				}
				// Waits for Dot to exit after its whole output has been copied.
				dot.waitFor();
			} catch (IOException e) {
				statusLog.append(e.getMessage() + "\n");
				statusLog.append("Probably invalid path to the Dot program.\n");
				// An IOException usually comes from running the program, so the user is asked for
				// a new path. The path is stored for the next export; the current export is not
				// retried.
				Utils.dotPath = findFile("dot.exe");
				if (Utils.dotPath == null) {
					statusLog.append("Couldn't find Dot.\n");
					return;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Saves one tab's text under a user-chosen name. The suggested name is the base name plus
		 * the extension, for example "model" and ".eq" give "model.eq"; with no base name the
		 * dialog starts empty.
		 */
		public void saveTabContent(StyledText styledText, String ext, String[] filterExt) {
			
			if (!styledText.getEnabled()) {
				statusLog.append("This tab is disabled, can not save the content!\n");
				return;
			}

			String fileName;
			if ((fileName = name).length() > 0)
				fileName += ext;
			// This local shadows the field, which is why the field is updated through this.name
			// below.
			String name;
			if ((name = saveFile(fileName, filterExt)) == null) {
				statusLog.append("Saving to a file canceled.\n");
				return;
			}
			this.name = Utils.removeExtension(name);

			try (FileWriter curFile = new FileWriter(name)) {
				curFile.write(styledText.getText());
			} catch (IOException e) {
				statusLog.append(e.getMessage() + "\n");
			}
		}

		public void saveAsPerformed() {
			
			// Indices follow the creation order of the tabs: 0 source, 1 graph, 2 equations, 3
			// solution. On the source tab, NONE and EQUATIONS match no branch, so nothing is
			// saved.
			switch (tabFolder.getSelectionIndex()) {
				case 0:
					if (modelType == ModelType.SCFG)
						saveTabContent(sourceStyledText, ".rules", new String[] { "*.rules",
								"*.txt", "*.*" });
					else if (modelType == ModelType.RMC || modelType == ModelType.RSSG)
						saveTabContent(sourceStyledText, ".c", new String[] { "*.c", "*.txt", "*.*" });
					else if(modelType == ModelType.QBD)
						saveTabContent(sourceStyledText, ".pca", new String[] { "*.pca", "*.txt", "*.*" });
					break;
				case 1:
					saveTabContent(graphStyledText, ".dot", new String[] { "*.dot", "*.txt", "*.*" });
					break;
				case 2:
					saveTabContent(equationsStyledText, ".eq", new String[] { "*.eq", "*.txt",
							"*.*" });
					break;
				case 3:
					saveTabContent(solutionStyledText, ".sol", new String[] { "*.sol", "*.txt",
							"*.*" });
					break;
			}
		}

		public RMCModel getRMC() {
			return rmc;
		}

		public void newRMCPerformed() {
			
			// Clearing the base name stops save and export from suggesting the previous file's
			// name for the new model.
			name="";
			setupNewModel(ModelType.RMC);
		}

		public void openRMCPerformed() {
			
			// name briefly holds the full path; readFile later replaces it with the path minus
			// extension.
			if ((name = openFile(new String[] { "*.c", "*.txt", "*.*" })) == null)
				return;

			// setupNewModel clears every tab, so it must run before readFile fills the source tab.
			setupNewModel(ModelType.RMC);
			readFile(name);
		}

		public void openRSSGPerformed() {
			
			if ((name = openFile(new String[] { "*.c", "*.txt", "*.*" })) == null)
				return;

			setupNewModel(ModelType.RSSG);
			readFile(name);
		}

		public void openSCFGPerformed() {
			
			if ((name = openFile(new String[] { "*.rules", "*.txt", "*.*" })) == null)
				return;

			setupNewModel(ModelType.SCFG);
			readFile(name);
		}

		public void openQBDPerformed() {
			
			if ((name = openFile(new String[] { "*.pca", "*.txt", "*.*" })) == null)
				return;

			// QBD models switch to the general differentiator instead of the normal-form default.
			setupNewModelWithGeneralDiff(ModelType.QBD);
			readFile(name);
		}

		public void newRSSGPerformed() {
			
			name="";
			setupNewModel(ModelType.RSSG);
		}

		public void newSCFGPerformed() {
			
			name="";
			setupNewModel(ModelType.SCFG);
		}
		
		public void newQBDPerformed() {
			
			name="";
			setupNewModelWithGeneralDiff(ModelType.QBD);
		}

		/**
		 * Resets the UI for a new model source. The differentiator returns to normal form, the
		 * derived tabs are disabled and every tab is cleared, leaving only the source editable.
		 * Parse becomes the only enabled Run item. Models parsed earlier stay in their fields.
		 */
		public void setupNewModel(ModelType modelType) {
			
			this.modelType = modelType;
			diffType = DifferentiatorType.NormalFormPolynomials;
			polynomialsInNormalMenuItem.setSelection(true);
			generalDiffMenuItem.setSelection(false);

			exportMenuItem.setEnabled(false);
			saveAsMenuItem.setEnabled(true);

			disableTab(graphStyledText);
			disableTab(equationsStyledText);
			disableTab(solutionStyledText);

			clearAllTabs();

			enableTab(sourceStyledText);

			disableAllMenuItems(runMenu);
			// disableAllMenuItems switched Parse off along with the rest, so it is turned back on
			// here as the first step of the pipeline.
			parseMenuItem.setEnabled(true);
			runMenuItem.setEnabled(true);

			tabFolder.setSelection(sourceTabItem);
		}
		
		public void setupNewModelWithGeneralDiff(ModelType modelType){
			// The general differentiator is applied after setupNewModel, because that method
			// always resets it to normal form.
			setupNewModel(modelType);
			diffType = DifferentiatorType.General;
			polynomialsInNormalMenuItem.setSelection(false);
			generalDiffMenuItem.setSelection(true);
		}
		
		/**
		 * An equation system skips parsing and generation: the equations tab is editable directly
		 * and the solver items are enabled at once. The general differentiator is chosen.
		 */
		public void setupNewEquationSystem(){
			modelType = ModelType.EQUATIONS;
			diffType = DifferentiatorType.General;
			polynomialsInNormalMenuItem.setSelection(false);
			generalDiffMenuItem.setSelection(true);

			saveAsMenuItem.setEnabled(true);
			exportMenuItem.setEnabled(false);

			disableTab(sourceStyledText);
			disableTab(graphStyledText);
			disableTab(solutionStyledText);

			clearAllTabs();

			enableTab(equationsStyledText);

			disableAllMenuItems(runMenu);
			findSolutionMenuItem.setEnabled(true);
			enableAllMenuItems(solutionMenu);
			runMenuItem.setEnabled(true);

			tabFolder.setSelection(equationsTabItem);
		}
		
		public void newEquationPerformed(){
			name="";
			setupNewEquationSystem();
		}

		/**
		 * Parses the source tab with the parser for the current model type into a fresh model. On
		 * success it enables graph generation (RMC and RSSG only) and equation generation. NONE
		 * and EQUATIONS match no case and do nothing.
		 */
		public void parsePerformed() {
			
			tabFolder.setSelection(sourceTabItem);
			try {
				switch (modelType) {
					case RMC: {
						final RMCParser parser = new RMCParser(new StringReader(sourceStyledText
								.getText()));
						rmc = new RMCModel();
						parser.Input(rmc);
						statusLog.append("Parsing of an RMC succesful...\n");
						statusLog.append(rmc.getComponents().toString() + "\n");
						generateGraphMenuItem.setEnabled(true);
						generateEquationsMenuItem.setEnabled(true);
					}
						break;
					case RSSG: {
						final RSSGParser parser = new RSSGParser(new StringReader(sourceStyledText
								.getText()));
						rssg = new RSSGModel();
						parser.Input(rssg);
						statusLog.append("Parsing of an RSSG succesful...\n");
						statusLog.append(rssg.getComponents().toString() + "\n");
						generateGraphMenuItem.setEnabled(true);
						generateEquationsMenuItem.setEnabled(true);
					}
						break;
					case SCFG: {
						final SCFGParser parser = new SCFGParser(new StringReader(sourceStyledText.getText()));
						scfg = new SCFGModel();
						parser.Input(scfg);
						statusLog.append("Parsing of a SCFG succesful...\n");
						generateEquationsMenuItem.setEnabled(true);
					}
					break;
					case QBD: {
						final QBDParser parser = new QBDParser(new StringReader(sourceStyledText.getText()));
						qbd = new QBDModel();
						parser.Input(qbd);
						// QBD transitions are normalized right after parsing, so every later
						// generator works on the normalized model.
						qbd.normalizeTransitions();
						statusLog.append("Parsing of a QBD succesful...\n");
						statusLog.append(qbd + "\n");
						generateEquationsMenuItem.setEnabled(true);
					}
					break;
						
				}
			} catch (parsers.rmc.ParseException e) {
				statusLog.append(e.getMessage() + "\n");
				// When the parser knows the offending token, its line is selected in the source
				// editor.
				if (e.currentToken != null)
					setFocusAtLine(sourceStyledText, e.currentToken.beginLine);
			} catch (parsers.scfg.ParseException e) {
				statusLog.append(e.getMessage() + "\n");
				if (e.currentToken != null)
					setFocusAtLine(sourceStyledText, e.currentToken.beginLine);
			} catch (parsers.rssg.ParseException e) {
				statusLog.append(e.getMessage() + "\n");
				if (e.currentToken != null)
					setFocusAtLine(sourceStyledText, e.currentToken.beginLine);
			} catch (parsers.qbd.ParseException e) {
				statusLog.append(e.getMessage() + "\n");
				if (e.currentToken != null)
					setFocusAtLine(sourceStyledText, e.currentToken.beginLine);
			} catch (Exception e) {
				statusLog.append(e.getMessage() + "\n");
			} catch (parsers.rmc.TokenMgrError e) {
				statusLog.append(e.getMessage() + "\n");
				setFocusAtLine(sourceStyledText, e.errorLine);
			} catch (parsers.rssg.TokenMgrError e) {
				statusLog.append(e.getMessage() + "\n");
				setFocusAtLine(sourceStyledText, e.errorLine);
			} catch (parsers.scfg.TokenMgrError e) {
				statusLog.append(e.getMessage() + "\n");
				setFocusAtLine(sourceStyledText, e.errorLine);
			} catch (parsers.qbd.TokenMgrError e) {
				// JavaCC's own TokenMgrError of the QBD parser keeps no line to select.
				statusLog.append(e.getMessage() + "\n");
			}
		}
		
		private void setFocusAtLine(StyledText styledText,int errorLine)
		{
			if (errorLine <= 0 || errorLine > styledText.getLineCount())
				return;
			
			int charStart = styledText.getOffsetAtLine(errorLine - 1);
			
			int charEnd;
			if (errorLine < styledText.getLineCount())
				charEnd = styledText.getOffsetAtLine(errorLine);
			else
				charEnd = styledText.getCharCount() - 1;
			
			styledText.setSelection(charStart, charEnd);
		}

		public void generateGraphPerformed() {
			
			// Only RMC and RSSG produce a graph, both from the same template; other model types
			// leave the graph text empty, though the tab and Export are still enabled.
			tabFolder.setSelection(graphTabItem);
			statusLog.append("Generating graph... ");
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final BufferedOutputStream bos = new BufferedOutputStream(baos);
			switch (modelType) {
				case RMC:
					GraphGenerator.generate(bos, rmc, "RSSG2dotHTML.vm");
					break;
				case RSSG:
					GraphGenerator.generate(bos, rssg, "RSSG2dotHTML.vm");
					break;
				default:
					break;
			}

			graphStyledText.setText(baos.toString());
			enableTab(graphStyledText);
			statusLog.append("done!\n");
			exportMenuItem.setEnabled(true);
		}

		public void openEquationPerformed() {
			
			if ((name = openFile(new String[] { "*.eq", "*.txt", "*.*" })) == null)
				return;

			// setupNewEquationSystem clears the tabs, so it runs before the file is read into the
			// equations tab.
			setupNewEquationSystem();
			readFileInto(name, equationsStyledText);
			name = Utils.removeExtension(name);
		}

		/**
		 * Returns the chosen path, or null on cancel after logging it; callers rely on null to
		 * abort.
		 */
		public String openFile(String[] filterExtensions) {
			FileDialog fileDlg = new FileDialog(shell, SWT.OPEN);
			fileDlg.setText("Open");
			fileDlg.setFilterExtensions(filterExtensions);
			String result = fileDlg.open();
			if (result == null) {
				statusLog.append("Open action canceled.\n");
				return null;
			}

			statusLog.append("Opening file " + result + "...\n");
			return result;
		}
		
		public String findFile(String fileName) {
			
			FileDialog fileDlg = new FileDialog(shell, SWT.OPEN);
			fileDlg.setText("Looking for file " + fileName + "...");
			// The filter is the file name itself, so the dialog lists only files with exactly that
			// name.
			fileDlg.setFilterExtensions(new String[]{fileName});
			String result = fileDlg.open();
			if (result == null) {
				statusLog.append("Find action canceled.\n");
				return null;
			}

			statusLog.append("Found file " + result + "...\n");
			return result;
		}

		public String saveFile(String fileName, String[] filterExt) {
			FileDialog fileDlg = new FileDialog(shell, SWT.SAVE);
			fileDlg.setText("Save");
			fileDlg.setFileName(fileName);
			fileDlg.setFilterExtensions(filterExt);
			String result = fileDlg.open();
			if (result == null) {
				statusLog.append("Save action canceled.\n");
				return null;
			}

			statusLog.append("Saving file " + result + "...\n");
			return result;
		}

		/**
		 * The extension is appended only to a non-empty suggestion, so with no base name the
		 * dialog starts blank rather than showing just ".png".
		 */
		public String exportFile(String fileName, String ext, String[] filterExt) {
			FileDialog fileDlg = new FileDialog(shell, SWT.SAVE);
			fileDlg.setText("Export");
			fileDlg.setFilterExtensions(filterExt);
			if (fileName.length() > 0)
				fileName += ext;
			fileDlg.setFileName(fileName);
			String result = fileDlg.open();
			if (result == null) {
				statusLog.append("Export action canceled.\n");
				return null;
			}

			statusLog.append("Exporting file " + result + "...\n");
			return result;
		}

		/**
		 * The parameter shadows the name field; after loading, the field keeps the path without
		 * its extension.
		 */
		public void readFile(String name) {
			readFileInto(name, sourceStyledText);
			this.name = Utils.removeExtension(name);
		}

		/**
		 * Reads line by line and appends "\n" after each line, so CRLF line ends become LF and a
		 * final newline is always present; "a\r\nb" becomes "a\nb\n". Any failure is printed and
		 * logged, leaving the tab as it was.
		 */
		public void readFileInto(String name, StyledText styledText) {
			try (BufferedReader reader = new BufferedReader(new FileReader(name))) {
				String line;
				StringBuilder source = new StringBuilder();
				while ((line = reader.readLine()) != null)
					source.append(line).append("\n");
				styledText.setText(source.toString());
			} catch (Exception e) {
				e.printStackTrace();
				statusLog.append(e.getMessage() + "\n");
			}
		}

		/**
		 * Clearing the source text fires its modify listener like any other edit.
		 */
		public void clearAllTabs() {
			sourceStyledText.setText("");
			graphStyledText.setText("");
			equationsStyledText.setText("");
			solutionStyledText.setText("");
		}

		/**
		 * Display.getCurrent is non-null only on the UI thread, so this and enableTab must be
		 * called from there.
		 */
		public void disableTab(StyledText styledText) {
			styledText.setBackground(Display.getCurrent().getSystemColor(
					SWT.COLOR_GRAY));
			styledText.setEnabled(false);
		}

		public void enableTab(StyledText styledText) {
			styledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			styledText.setEnabled(true);
		}

		/**
		 * Only direct items change; items inside submenus keep their own state, but a disabled
		 * cascade item hides them.
		 */
		public void disableAllMenuItems(Menu menu) {
			for (MenuItem item : menu.getItems()) {
				item.setEnabled(false);
			}
		}
		
		public void enableAllMenuItems(Menu menu) {
			for (MenuItem item : menu.getItems()) {
				item.setEnabled(true);
			}
		}
	}
	
	 /**
	  * NONE is the state before any New or Open. EQUATIONS marks an equation system typed or
	  * loaded directly, which has no source to parse.
	  */
	 public enum ModelType{
		 NONE,
		 RMC,
		 RSSG,
		 SCFG,
		 QBD,
		 EQUATIONS
	 }
}
