/*
 * Builds a modal SWT dialog that edits a two-stage strategy improvement setup, a first and a
 * second stage, and returns the resulting StgImproveSettings. open() builds the widgets from the
 * current settings, then preSetContents() sets which controls are enabled, keeps the incoming
 * object as oldSettings and swaps in a new one built from it. From then on the radio listeners
 * write choices straight into settings.first and settings.second. The threshold boxes are parsed
 * into the value and valueSecond fields instead, and those reach settings only on Save. Cancel, or
 * a close event on the shell, puts oldSettings back, so open() returns the untouched object. The
 * Save button is enabled or disabled after each relevant change through validateTheSettings().
 */
package uk.ac.ed.inf.reproma;

import evlania.AbstractSolver.ConverganceCriteria;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uk.ac.ed.inf.reproma.StgImproveSettings.StgImproveFor;
import uk.ac.ed.inf.reproma.StgImproveSettings.StgImproveType;

/**
 * Dialog whose stages are tied together: the second stage may not use the same improvement role as
 * the first, and choosing None for the first forces None for the second.
 */
public class StgImprovementDialog extends Dialog {
	private Button numberOfIterationsButtonSecond;
	private Button numberOfIterationsButton;
	private Button noneButton;
	private Button saveButton;
	private Group stoppingCriteriaGroupSecond;
	private Group howToPickGroupSecond;
	private Button noneButtonSecond;
	private Button minimizerButtonSecond;
	private Button maximizerButtonSecond;
	private Group stgImprovementForGroupSecond;

	private Group stgImprovementForGroup;
	private Group applySecondGroup;
	private Group applyFirstGroup;
	private Text thresholdSecond;
	private Text threshold;
	/**
	 * Parsed first-stage threshold; 0.0 after unparsable input, which validateTheSettings rejects;
	 * copied into settings.first.value only when Save is pressed.
	 */
	private Double value;
	/**
	 * Parsed second-stage threshold, handled exactly like value but copied into
	 * settings.second.value.
	 */
	private Double valueSecond;
	/**
	 * Working settings that the radio listeners mutate; after preSetContents it is the new object,
	 * not the one passed to setSettings.
	 */
	private StgImproveSettings settings = new StgImproveSettings();
	/**
	 * Snapshot taken in preSetContents and returned instead of settings when the dialog is
	 * cancelled or closed.
	 */
	private StgImproveSettings oldSettings;

	protected Shell shell;

	public StgImprovementDialog(Shell parent, int style) {
		super(parent, style);
	}

	public StgImprovementDialog(Shell parent) {
		this(parent, 0);
	}

	/**
	 * createContents must run first because preSetContents needs the groups it creates; the loop
	 * then blocks until the shell is disposed by Save or Cancel, and the return value is whichever
	 * object settings points to at that moment.
	 */
	public StgImproveSettings open() {
		createContents();
		preSetContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return settings;
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		shell = new Shell(getParent(),
				SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// A close event discards all edits by returning the snapshot, the same as Cancel.
				settings = oldSettings;
			}
		});
		shell.setLayout(new GridLayout());
		shell.setSize(447, 394);
		shell.setText("Strategy Improvement");

		Composite composite = new Composite(shell, SWT.NONE);
		final GridData gd_composite = new GridData(SWT.LEFT, SWT.CENTER, true,
				false);
		gd_composite.heightHint = 325;
		gd_composite.widthHint = 435;
		composite.setLayoutData(gd_composite);
		composite.setLayout(new GridLayout());

		// Holds the first stage in three side-by-side columns: role, node choice and stopping
		// criterion with its threshold.
		applyFirstGroup = new Group(composite, SWT.NONE);
		applyFirstGroup.setText("Apply First");
		final GridData gd_applyFirstGroup = new GridData(SWT.LEFT,
				SWT.BOTTOM, true, false);
		gd_applyFirstGroup.heightHint = 144;
		gd_applyFirstGroup.widthHint = 419;
		applyFirstGroup.setLayoutData(gd_applyFirstGroup);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		applyFirstGroup.setLayout(gridLayout);

		stgImprovementForGroup = new Group(applyFirstGroup, SWT.NONE);
		stgImprovementForGroup.setText("Stg. improvement for");
		stgImprovementForGroup.setLayout(new GridLayout());

		// Initial selections in both stages are read from settings before preSetContents runs, so
		// they reflect the object given through setSettings.
		noneButton = new Button(stgImprovementForGroup, SWT.RADIO);
		noneButton
				.setSelection(settings.first.stgImproveFor == StgImproveFor.NONE);
		noneButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disabling the first group also disables its own role radios, so they are turned
				// back on; otherwise the user could never leave None.
				setEnabledAllChildren(getApplyFirstGroup(), false);
				setEnabledAllChildren(getApplySecondGroup(), false);
				setEnabledAllChildren(getStgImprovementForGroup(), true);
				// setSelection alone does not fire a Selection event, so the second stage's None
				// listener is called by hand to disable its groups and set
				// settings.second.stgImproveFor to NONE.
				getNoneButtonSecond().setSelection(true);
				getNoneButtonSecond().notifyListeners(SWT.Selection, new Event());
				getMaximizerButtonSecond().setSelection(false);
				getMinimizerButtonSecond().setSelection(false);
				settings.first.stgImproveFor = StgImproveFor.NONE;
				getSaveButton().setEnabled(validateTheSettings());
			}
		});
		noneButton.setText("None");

		final Button maximizerButton = new Button(stgImprovementForGroup,
				SWT.RADIO);
		maximizerButton
				.setSelection(settings.first.stgImproveFor == StgImproveFor.MAXIMIZER);
		maximizerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The second stage may not take the same role as the first, so its Maximizer radio
				// is disabled. For example, if the second stage was MAXIMIZER, it is moved to
				// MINIMIZER and that listener is fired so settings.second and its groups follow.
				setEnabledAllChildren(getApplyFirstGroup(), true);
				setEnabledAllChildren(getStgImprovementForGroupSecond(), true);
				getMaximizerButtonSecond().setEnabled(false);
				if (getMaximizerButtonSecond().getSelection()) {
					getMaximizerButtonSecond().setSelection(false);
					getMinimizerButtonSecond().setSelection(true);
					getMinimizerButtonSecond().notifyListeners(SWT.Selection,
							new Event());
				}
				settings.first.stgImproveFor = StgImproveFor.MAXIMIZER;
				getSaveButton().setEnabled(validateTheSettings());
			}
		});
		maximizerButton.setText("Maximizer");

		final Button minimizerButton = new Button(stgImprovementForGroup,
				SWT.RADIO);
		minimizerButton
				.setSelection(settings.first.stgImproveFor == StgImproveFor.MINIMIZER);
		minimizerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Mirror of the Maximizer case: the second stage's Minimizer is disabled and, if
				// it was selected, the second stage is switched to Maximizer through its listener.
				setEnabledAllChildren(getApplyFirstGroup(), true);
				setEnabledAllChildren(getStgImprovementForGroupSecond(), true);
				getMinimizerButtonSecond().setEnabled(false);
				if (getMinimizerButtonSecond().getSelection()) {
					getMinimizerButtonSecond().setSelection(false);
					getMaximizerButtonSecond().setSelection(true);
					getMaximizerButtonSecond().notifyListeners(SWT.Selection,
							new Event());
				}
				settings.first.stgImproveFor = StgImproveFor.MINIMIZER;
				getSaveButton().setEnabled(validateTheSettings());
			}
		});
		minimizerButton.setText("Minimizer");

		final Group howToPickGroup = new Group(applyFirstGroup, SWT.NONE);
		howToPickGroup.setText("How to pick a node");
		howToPickGroup.setLayout(new GridLayout());

		final Button randomNodeButton = new Button(howToPickGroup, SWT.RADIO);
		randomNodeButton
				.setSelection(settings.first.stgImproveType == StgImproveType.RANDOM_NODE);
		// Node-choice radios only record the type; they need no validation, so they do not touch
		// the Save button.
		randomNodeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				settings.first.stgImproveType = StgImproveType.RANDOM_NODE;
			}
		});
		randomNodeButton.setText("Random node");

		final Button highestDiffButton = new Button(howToPickGroup, SWT.RADIO);
		highestDiffButton
				.setSelection(settings.first.stgImproveType == StgImproveType.HIGHEST_DIFF);
		highestDiffButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				settings.first.stgImproveType = StgImproveType.HIGHEST_DIFF;
			}
		});
		highestDiffButton.setText("Highest difference");

		final Button parallelButton = new Button(howToPickGroup, SWT.RADIO);
		parallelButton
				.setSelection(settings.first.stgImproveType == StgImproveType.PARALLEL);
		parallelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				settings.first.stgImproveType = StgImproveType.PARALLEL;
			}
		});
		parallelButton.setText("Parallel for all");

		final Group stoppingCriteriaGroup = new Group(applyFirstGroup, SWT.NONE);
		stoppingCriteriaGroup.setText("Stopping criteria");
		stoppingCriteriaGroup.setLayout(new GridLayout());

		final Button absoluteButton = new Button(stoppingCriteriaGroup,
				SWT.RADIO);
		absoluteButton
				.setSelection(settings.first.stgImproveStop == ConverganceCriteria.Absolute);
		absoluteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Replacing the text fires the threshold's modify listener, which reparses value
				// and refreshes the Save button, so the stopping criterion needs no separate
				// validation call.
				getThreshold().setText(Double.toString(Main.defaultAbsoluteTolerance));

				settings.first.stgImproveStop = ConverganceCriteria.Absolute;
			}
		});
		absoluteButton.setText("Absolute tolerance");

		final Button relativeButton = new Button(stoppingCriteriaGroup,
				SWT.RADIO);
		relativeButton
				.setSelection(settings.first.stgImproveStop == ConverganceCriteria.Relative);
		relativeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getThreshold().setText(Double.toString(Main.defaultRelativeTolerance));

				settings.first.stgImproveStop = ConverganceCriteria.Relative;
			}
		});
		relativeButton.setText("Relative tolerance");

		numberOfIterationsButton = new Button(stoppingCriteriaGroup, SWT.RADIO);
		numberOfIterationsButton.setSelection(settings.first.stgImproveStop == ConverganceCriteria.Iterations);
		numberOfIterationsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The step count is written as a whole number, which the modify listener then
				// parses as an int because this radio is already selected when the event fires.
				getThreshold().setText(Long.toString(Main.defaultSteps));

				settings.first.stgImproveStop = ConverganceCriteria.Iterations;
			}
		});
		numberOfIterationsButton.setText("Number of iterations");

		Composite thresholdComposite = new Composite(stoppingCriteriaGroup,
				SWT.NONE);
		final GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		thresholdComposite.setLayout(gridLayout_1);

		final Label thresholdLabel = new Label(thresholdComposite, SWT.NONE);
		thresholdLabel.setText("Threshold");

		threshold = new Text(thresholdComposite, SWT.BORDER);
	    // Iteration counts are shown without a fraction, e.g. a stored 200.0 is shown as "200",
	    // while tolerances keep Double's own text form.
	    value = settings.first.value;
		
		if (settings.first.stgImproveStop != ConverganceCriteria.Iterations)
			threshold.setText(value.toString());
		else
			threshold.setText(value.intValue() + "");
		
		threshold.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent arg0) {
				// The parse mode follows the selected radio: in iterations mode "1.5" fails
				// Integer.parseInt, and any failure, including empty text, sets value to 0.0 so
				// Save is disabled.
				try {
					if (getNumberOfIterationsButton().getSelection())
						value = (double) Integer.parseInt(threshold.getText());
					else
						value = new Double(threshold.getText());
				} catch (Exception e) {
					value = 0.0;
				}
				getSaveButton().setEnabled(validateTheSettings());
			}
		});
		final GridData gd_value = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		gd_value.widthHint = 46;
		threshold.setLayoutData(gd_value);

		// The second stage repeats the first stage's layout, but its role choice is limited by the
		// first stage's listeners.
		applySecondGroup = new Group(composite, SWT.NONE);
		final GridData gd_applySecondGroup = new GridData(SWT.LEFT,
				SWT.BOTTOM, true, false);
		gd_applySecondGroup.heightHint = 136;
		gd_applySecondGroup.widthHint = 419;
		applySecondGroup.setLayoutData(gd_applySecondGroup);
		final GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.numColumns = 3;
		applySecondGroup.setLayout(gridLayout_2);
		applySecondGroup.setText("Apply Second");

		stgImprovementForGroupSecond = new Group(applySecondGroup, SWT.NONE);
		stgImprovementForGroupSecond.setLayout(new GridLayout());
		stgImprovementForGroupSecond.setText("Stg. improvement for");

		noneButtonSecond = new Button(stgImprovementForGroupSecond, SWT.RADIO);
		noneButtonSecond
				.setSelection(settings.second.stgImproveFor == StgImproveFor.NONE);
		noneButtonSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unlike the first stage's None, only the node-choice and stopping groups are
				// disabled, leaving the second stage's role radios usable.
				setEnabledAllChildren(getHowToPickGroupSecond(), false);
				setEnabledAllChildren(getStoppingCriteriaGroupSecond(), false);
				settings.second.stgImproveFor = StgImproveFor.NONE;
				getSaveButton().setEnabled(validateTheSettings());
			}
		});
		noneButtonSecond.setText("None");

		maximizerButtonSecond = new Button(stgImprovementForGroupSecond,
				SWT.RADIO);
		maximizerButtonSecond
				.setSelection(settings.second.stgImproveFor == StgImproveFor.MAXIMIZER);
		maximizerButtonSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Enables the second stage's detail groups that the None choice, or
				// preSetContents, had disabled.
				setEnabledAllChildren(getHowToPickGroupSecond(), true);
				setEnabledAllChildren(getStoppingCriteriaGroupSecond(), true);

				settings.second.stgImproveFor = StgImproveFor.MAXIMIZER;
				getSaveButton().setEnabled(validateTheSettings());
			}
		});
		maximizerButtonSecond.setText("Maximizer");

		minimizerButtonSecond = new Button(stgImprovementForGroupSecond,
				SWT.RADIO);
		minimizerButtonSecond
				.setSelection(settings.second.stgImproveFor == StgImproveFor.MINIMIZER);
		minimizerButtonSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setEnabledAllChildren(getHowToPickGroupSecond(), true);
				setEnabledAllChildren(getStoppingCriteriaGroupSecond(), true);

				settings.second.stgImproveFor = StgImproveFor.MINIMIZER;
				getSaveButton().setEnabled(validateTheSettings());
			}
		});
		minimizerButtonSecond.setText("Minimizer");

		howToPickGroupSecond = new Group(applySecondGroup, SWT.NONE);
		howToPickGroupSecond.setLayout(new GridLayout());
		howToPickGroupSecond.setText("How to pick a node");

		Button randomNodeButtonSecond = new Button(howToPickGroupSecond, SWT.RADIO);
		randomNodeButtonSecond.setSelection(settings.second.stgImproveType == StgImproveType.RANDOM_NODE);
		randomNodeButtonSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				settings.second.stgImproveType = StgImproveType.RANDOM_NODE;
			}
		});
		randomNodeButtonSecond.setText("Random node");

		final Button highestDiffButtonSecond = new Button(
				howToPickGroupSecond, SWT.RADIO);
		highestDiffButtonSecond.setSelection(settings.second.stgImproveType == StgImproveType.HIGHEST_DIFF);
		highestDiffButtonSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				settings.second.stgImproveType = StgImproveType.HIGHEST_DIFF;
			}
		});
		highestDiffButtonSecond.setText("Highest difference");

		final Button parallelButtonSecond = new Button(
				howToPickGroupSecond, SWT.RADIO);
		parallelButtonSecond.setSelection(settings.second.stgImproveType == StgImproveType.PARALLEL);
		
		parallelButtonSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				settings.second.stgImproveType = StgImproveType.PARALLEL;
			}
		});
		parallelButtonSecond.setText("Parallel for all");

		stoppingCriteriaGroupSecond = new Group(applySecondGroup,
				SWT.NONE);
		stoppingCriteriaGroupSecond.setLayout(new GridLayout());
		stoppingCriteriaGroupSecond.setText("Stopping criteria");

		final Button absoluteButtonSecond = new Button(stoppingCriteriaGroupSecond,
				SWT.RADIO);
		absoluteButtonSecond.setSelection(settings.second.stgImproveStop == ConverganceCriteria.Absolute);
		absoluteButtonSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// As in the first stage, the text change drives the second modify listener, which
				// reparses valueSecond and revalidates.
				getThresholdSecond().setText(Double.toString(Main.defaultAbsoluteTolerance));

				settings.second.stgImproveStop = ConverganceCriteria.Absolute;
			}
		});
		absoluteButtonSecond.setText("Absolute tolerance");

		final Button relativeButtonSecond = new Button(
				stoppingCriteriaGroupSecond, SWT.RADIO);
		relativeButtonSecond.setSelection(settings.second.stgImproveStop == ConverganceCriteria.Relative);
		relativeButtonSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getThresholdSecond().setText(Double.toString(Main.defaultRelativeTolerance));

				settings.second.stgImproveStop = ConverganceCriteria.Relative;
			}
		});
		relativeButtonSecond.setText("Relative tolerance");

		numberOfIterationsButtonSecond = new Button(stoppingCriteriaGroupSecond, SWT.RADIO);
		numberOfIterationsButtonSecond.setSelection(settings.second.stgImproveStop == ConverganceCriteria.Iterations);
		numberOfIterationsButtonSecond.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getThresholdSecond().setText(Long.toString(Main.defaultSteps));

				settings.second.stgImproveStop = ConverganceCriteria.Iterations;
			}
		});
		numberOfIterationsButtonSecond.setText("Number of iterations");

		final Composite thresholdComposite_1 = new Composite(stoppingCriteriaGroupSecond, SWT.NONE);
		final GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.numColumns = 2;
		thresholdComposite_1.setLayout(gridLayout_3);
		
		Label thresholdLabel_1 = new Label(thresholdComposite_1, SWT.NONE);
		thresholdLabel_1.setText("Threshold");

		thresholdSecond = new Text(thresholdComposite_1, SWT.BORDER);
		valueSecond = settings.second.value;
		// Same display rule as the first threshold: integer text for iterations, Double text for
		// tolerances.
		if (settings.second.stgImproveStop != ConverganceCriteria.Iterations)
			thresholdSecond.setText(valueSecond.toString());
		else
			thresholdSecond.setText(valueSecond.intValue() + "");
		thresholdSecond.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent arg) {
				try {
					// Same parsing rule as the first threshold, keyed on the second stage's
					// iterations radio; failures yield 0.0.
					if (getNumberOfIterationsButtonSecond().getSelection())
						valueSecond = (double) Integer.parseInt(thresholdSecond.getText());
					else
						valueSecond = new Double(thresholdSecond.getText());
				} catch (Exception e) {
					valueSecond = 0.0;
				}
				getSaveButton().setEnabled(validateTheSettings());
			}
		});
		final GridData gd_valueSecond = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_valueSecond.widthHint = 46;
		thresholdSecond.setLayoutData(gd_valueSecond);

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		final GridData gd_buttonComposite = new GridData(SWT.RIGHT,
				SWT.CENTER, false, false);
		gd_buttonComposite.widthHint = 140;
		buttonComposite.setLayoutData(gd_buttonComposite);
		buttonComposite.setLayout(new GridLayout(2, false));

		saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Thresholds are copied only here, so typed values never reach settings unless the
				// user saves; disposing the shell ends the loop in open().
				settings.first.value = value;
				settings.second.value = valueSecond;
				shell.dispose();
			}
		});
		final GridData gd_saveButton = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		saveButton.setLayoutData(gd_saveButton);
		saveButton.setText("Save settings");

		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Radio choices were already written into settings, so the snapshot is restored
				// rather than the edits being undone one by one.
				settings = oldSettings;
				shell.dispose();
			}
		});
		cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		cancelButton.setText("Cancel");
	}

	/**
	 * Must run after createContents. It applies the same enabling rules as the listeners to the
	 * loaded settings: a second stage of NONE disables its whole group, and a first stage of NONE
	 * disables the first group. When the first stage has a role, the second stage's role radios
	 * are re-enabled, with the role already used by the first stage disabled. Last, it takes the
	 * snapshot and swaps in a new working object. The listeners read the field when they fire, so
	 * they write into that new object.
	 */
	public void preSetContents() {
		if (settings.second.stgImproveFor == StgImproveFor.NONE)
			setEnabledAllChildren(getApplySecondGroup(), false);
		
		if (settings.first.stgImproveFor == StgImproveFor.NONE)
			setEnabledAllChildren(getApplyFirstGroup(), false);
		else {
			setEnabledAllChildren(getStgImprovementForGroupSecond(), true);
			if (settings.first.stgImproveFor == StgImproveFor.MAXIMIZER)
				getMaximizerButtonSecond().setEnabled(false);
			else
				getMinimizerButtonSecond().setEnabled(false);
		}
		
		// The first stage's role radios must stay usable in every case, including after the first
		// group was disabled above.
		setEnabledAllChildren(getStgImprovementForGroup(), true);

		// From here on the object passed in is only kept as the fallback; every later edit goes to
		// the new StgImproveSettings built from it.
		oldSettings = settings;
		settings = new StgImproveSettings(oldSettings);
	}
	
	/**
	 * Recurses through nested composites such as groups and only changes the leaf controls; the
	 * composites' own enabled state is left as it is.
	 */
	public void setEnabledAllChildren(Composite composite, boolean enabled) {
		for (Control c : composite.getChildren()) {
			if (c instanceof Composite)
				setEnabledAllChildren((Composite) c, enabled);
			else
				c.setEnabled(enabled);
		}
	}
	
	/**
	 * Checks stages in order and stops at the first None: if the first stage is None, the
	 * thresholds are not checked at all. Otherwise value must be above zero; then, if the second
	 * stage is None, valueSecond is ignored. Example: first Maximizer with 0.001 and second
	 * Minimizer with text "0" gives false. Null is checked before the comparison because unboxing
	 * a null Double would throw.
	 */
	public boolean validateTheSettings() {
		if (getNoneButton().getSelection())
			return true;
		if (value == null || value <= 0)
			return false;
		if (getNoneButtonSecond().getSelection())
			return true;
		if (valueSecond == null || valueSecond <= 0)
			return false;
		
		return true;
	}

	/**
	 * @wbp.parser.entryPoint
	 */
	public static void main(String[] args) {
		// Standalone launcher that opens the dialog on default settings and prints what it
		// returns.
		Shell shell = new Shell();

		StgImprovementDialog stgImprovementDialog = new StgImprovementDialog(
				shell);
		stgImprovementDialog.setSettings(new StgImproveSettings());
		StgImproveSettings settings = stgImprovementDialog.open();
		System.out.println(settings);
	}

	/**
	 * Accessors used by the listeners to reach widgets created in createContents; they return null
	 * before that method runs.
	 */
	protected Group getApplyFirstGroup() {
		return applyFirstGroup;
	}

	protected Group getApplySecondGroup() {
		return applySecondGroup;
	}

	protected Text getThreshold() {
		return threshold;
	}

	public Text getThresholdSecond() {
		return thresholdSecond;
	}

	protected Group getStgImprovementForGroup() {
		return stgImprovementForGroup;
	}

	protected Group getStgImprovementForGroupSecond() {
		return stgImprovementForGroupSecond;
	}

	protected Button getMaximizerButtonSecond() {
		return maximizerButtonSecond;
	}

	protected Button getMinimizerButtonSecond() {
		return minimizerButtonSecond;
	}

	protected Button getNoneButtonSecond() {
		return noneButtonSecond;
	}

	protected Group getHowToPickGroupSecond() {
		return howToPickGroupSecond;
	}

	protected Group getStoppingCriteriaGroupSecond() {
		return stoppingCriteriaGroupSecond;
	}

	protected Button getSaveButton() {
		return saveButton;
	}

	protected Button getNoneButton() {
		return noneButton;
	}

	/**
	 * Must be called before open(), because createContents reads settings for the initial
	 * selections and thresholds; without it the default created with the field is used.
	 */
	public void setSettings(StgImproveSettings settings) {
		this.settings = settings;
	}

	protected Button getNumberOfIterationsButton() {
		return numberOfIterationsButton;
	}

	protected Button getNumberOfIterationsButtonSecond() {
		return numberOfIterationsButtonSecond;
	}
}
