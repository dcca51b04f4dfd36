/*
 * Builds an Eclipse preference page that edits the settings held by the Preferences singleton: the
 * external tool's executable path, how that tool is launched and the runtime path it needs, the
 * trace directory and filename, target endianness and automatic target suspension. createContents
 * lays the widgets out in a three-column grid and fills each one from Preferences, adding some
 * rows only when Debug or platform checks allow. The browse and detect buttons open SWT or
 * workbench dialogs and write the chosen values back into the widgets, not into Preferences.
 * Widget values reach Preferences in performOk, which ends with notifyObservers, while
 * performDefaults refills widgets from the preference store's defaults.
 */
package com.nornevo.tracealyzer.ui.preferences;

import com.nornevo.tracealyzer.configuration.CheckType;
import com.nornevo.tracealyzer.configuration.FreeRtosVersionChecker;
import com.nornevo.tracealyzer.preferences.PreferenceConstants;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.readers.ErrorType;
import com.nornevo.tracealyzer.readers.ErrorTypeDescription;
import com.nornevo.tracealyzer.readers.ICallback;
import com.nornevo.tracealyzer.readers.TraceFileReader;
import com.nornevo.tracealyzer.target.ElfReader;
import com.nornevo.tracealyzer.ui.Activator;
import com.nornevo.tracealyzer.ui.util.MessageHelper;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.OSFolders;
import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.StringUtils;

import java.io.File;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Until performOk runs, the page state lives only in the widget fields. The version, launcher and
 * endianness fields stay null unless their rows were built, so performDefaults and performOk
 * repeat the same checks before they touch them.
 */
public class TracealyzerPage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * launch passes this id both as the page to select and as the only entry in the dialog's
	 * display filter, so the dialog shows just this page.
	 */
	private static final String PAGE_ID = "com.nornevo.tracealyzer.ui.preferences.tracealyzer"; //$NON-NLS-1$
	/**
	 * Attached to the parent composite in createContents so the workbench help key opens this
	 * context.
	 */
	private static final String HELP_CONTEXT = "com.nornevo.tracealyzer.ui.tracealyzerSetup"; //$NON-NLS-1$
	/**
	 * Handed to setPreferenceStore in the constructor and read again in performDefaults for
	 * default values.
	 */
	private IPreferenceStore store = Activator.getCurrent().getPreferenceStore();
	private MessageHelper messageHelper;
	/**
	 * Provides the initial value of each widget and receives the edited values in performOk.
	 */
	private Preferences preferences = Preferences.getInstance();
	private Combo comboTracealyzerPath; //Path to the Tracealyzer installation
	private Button checkBoxIsRunningMono; //Tracealyzer requires Mono
	private Text textMonoPath; // Path to the Mono executable
	private Text textTraceDirectory; //Default trace directory 
	private Text textTraceFilename; //Default trace filename
	/**
	 * Built only when Debug.isDebug() is true; performOk reads it under the same check.
	 */
	private Button checkBoxIsLittleEndian;
	private Button checkBoxAutoSuspend; //Auto-suspend target on read	
	/**
	 * Built only when Debug.showNewVersion() is true.
	 */
	private Combo comboTracealyzerVersion;
	private Combo comboRtosType;

	/**
	 * Initializes the TraceAlyzer preferences page.
	 */
	public TracealyzerPage() {
		super("Preferences for Tracealyzer support", Activator.getImageDescriptor("icons/p_16.png")); //$NON-NLS-1$

		setPreferenceStore(store);
		// The helper is bound to the shell that is active at construction time.
		// Display.getCurrent() returns null off the UI thread, so the page has to be created on
		// the UI thread.
		messageHelper = new MessageHelper(Display.getCurrent().getActiveShell());
	}

	/**
	 * Convenience method for showing Tracealyzer preferences page.
	 * 
	 * @param shell
	 *            The parent shell.
	 * @return The dialog return code.
	 */
	public static int launch(Shell shell) {
		// Returns the dialog's return code, such as Window.OK or Window.CANCEL.
		return PreferencesUtil.createPreferenceDialogOn(shell, PAGE_ID, new String[] { PAGE_ID }, null).open();
	}

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.MULTI);
		// Columns are label, field and button. Rows that use fewer cells widen one control with
		// horizontalSpan: for example, the version combo spans 2 after its label, and the
		// auto-suspend checkbox spans all 3.
		container.setLayout(new GridLayout(3, false));
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		container.setLayoutData(gridData);

		createTracealyzerPathCombo(container);
		// The same flag guards comboTracealyzerVersion in performDefaults and performOk.
		if (Debug.showNewVersion())
			createTracealyzerVersion(container);
		// Launcher rows appear on non-Windows hosts, or on Windows when the stored settings
		// already select the Mono launch mode. performDefaults and performOk evaluate this same
		// expression again.
		if (!Debug.isWindows() || Preferences.getInstance().isMonoEnvironment())
			createMonoPath(container);
		createTraceDirectory(container);
		createTraceFilename(container);

		// The endianness row is shown only in debug mode; performOk saves it under the same check.
		if (Debug.isDebug())
			createEndianSettings(container);
		createAllowSuspendSettings(container);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, HELP_CONTEXT);

		return container;
	}

	/**
	 * create Tracealyzer path selection.
	 * 
	 * @param container
	 *            The parent container.
	 */
	private void createTracealyzerPathCombo(Composite container) {
		Label lbl = new Label(container, SWT.NONE);
		lbl.setText("Tracealyzer Path"); //$NON-NLS-1$

		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;

		comboTracealyzerPath = new Combo(container, SWT.NONE);
		comboTracealyzerPath.setToolTipText("The current (and previously used) Tracealyzer path");

		// Items come from the stored history of earlier paths. The current path is set separately
		// as the editable text, so it need not be one of the items.
		String[] additionalTracealyzerPaths = preferences.getPreviousTracealyzerPaths().toArray(new String[0]);
		if (additionalTracealyzerPaths != null)
			comboTracealyzerPath.setItems(additionalTracealyzerPaths);

		preferences.checkTracealyzerPath();

		// A null current path leaves the combo text empty.
		String tracealyzerPath = preferences.getTracealyzerPath();
		if (tracealyzerPath != null) {
			comboTracealyzerPath.setText(tracealyzerPath);
		}
		comboTracealyzerPath.setLayoutData(data);
		comboTracealyzerPath.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// TODO Is this necessary?
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		// Browse button
		Button browseButton = new Button(container, SWT.PUSH);
		browseButton.setText("Browse..."); //$NON-NLS-1$
		browseButton.setToolTipText("Browse the filesystem for the Tracealyzer executable");

		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		browseButton.setLayoutData(data);
		// browseTracealyzerClick may add the chosen file to the drop-down items as well as setting
		// the text.
		browseButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				browseTracealyzerClick();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
		});
	}

	private void createMonoPath(Composite container) {
		// The container spans all three columns and has its own two-column grid, so both radios
		// sit on one row. Radios that share a parent are mutually exclusive when the user clicks
		// them.
		Composite radioContainer = new Composite(container, SWT.NONE);
		radioContainer.setLayout(new GridLayout(2, false));

		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 3;
		radioContainer.setLayoutData(data);

		// NOT IS MONO RADIO
		Button checkBoxIsNotMono = new Button(radioContainer, SWT.RADIO);
		checkBoxIsNotMono.setText("Launch directly");
		checkBoxIsNotMono.setToolTipText("If selected, the environment can start Tracealyzer directly");
		// Only the Mono radio is kept as a field; this radio's state is always its opposite.
		checkBoxIsNotMono.setSelection(!preferences.isMonoEnvironment());

		// IS MONO RADIO
		checkBoxIsRunningMono = new Button(radioContainer, SWT.RADIO);
		checkBoxIsRunningMono.setText("Launch using Mono");
		checkBoxIsRunningMono.setToolTipText("If selected, the environment requires Mono to start Tracealyzer");
		checkBoxIsRunningMono.setSelection(preferences.isMonoEnvironment());

		// MONO EXEC
		Label lblMonoPath = new Label(container, SWT.NONE);
		lblMonoPath.setText("Mono Path");

		textMonoPath = new Text(container, SWT.BORDER);
		// The Mono path field and its browse button are enabled only while the Mono radio is
		// selected, here at creation and later through the listener below.
		textMonoPath.setEnabled(checkBoxIsRunningMono.getSelection());
		textMonoPath.setToolTipText("The path to the Mono executable");
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		textMonoPath.setLayoutData(data);

		String monoPath = preferences.getMonoPath();
		if (monoPath != null)
			textMonoPath.setText(monoPath);

		// Browse button
		Button browseButton = new Button(container, SWT.PUSH);
		browseButton.setText("Browse..."); //$NON-NLS-1$
		browseButton.setToolTipText("Browse the file system for the Mono executable");
		browseButton.setEnabled(checkBoxIsRunningMono.getSelection());

		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		browseButton.setLayoutData(data);
		browseButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				browseMonoClick();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
		});

		// SWT sends a selection event to a radio both when it becomes selected and when it becomes
		// deselected, so this listener runs whichever radio the user picks, and getSelection
		// already holds the new state.
		checkBoxIsRunningMono.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				textMonoPath.setEnabled(checkBoxIsRunningMono.getSelection());
				browseButton.setEnabled(checkBoxIsRunningMono.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	/**
	 * create Tracealyzer Version selection combo.
	 * 
	 * @param container
	 *            The parent container.
	 */
	private void createTracealyzerVersion(Composite container) {
		Label lbl = new Label(container, SWT.NONE);
		lbl.setText("Version"); //$NON-NLS-1$

		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;

		comboTracealyzerVersion = new Combo(container, SWT.READ_ONLY);
		// On a read-only combo, setText takes effect only when the text equals one of the items.
		comboTracealyzerVersion.setItems(Preferences.getTracealyzerMajorVersions());
		comboTracealyzerVersion.setText(preferences.getTracealyzerMajorVersionText());
		comboTracealyzerVersion.setLayoutData(data);
		comboTracealyzerVersion.setToolTipText("Select the best matching version of Tracealyzer");
	}

	/**
	 * create trace path selection.
	 * 
	 * @param container
	 *            The parent container.
	 */
	private void createTraceDirectory(Composite container) {
		Label lblTraceDirectory = new Label(container, SWT.NONE);
		lblTraceDirectory.setText("Trace Directory"); //$NON-NLS-1$

		textTraceDirectory = new Text(container, SWT.BORDER);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		textTraceDirectory.setLayoutData(data);

		String path = preferences.getTraceDirectory();
		if (path != null) {
			textTraceDirectory.setText(path);
		}
		// The directory-only rule in this tooltip matches browseTraceFilenameClick, which prefixes
		// the directory only to a filename without a separator.
		textTraceDirectory.setToolTipText("The directory to use for writing traces. " + //$NON-NLS-1$
				"Will only be used if the filename has no directory.");

		// Browse button
		Button browseButton = new Button(container, SWT.PUSH);
		browseButton.setText("Browse..."); //$NON-NLS-1$
		browseButton.setToolTipText("Browse the file system to locate the trace directory");

		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		browseButton.setLayoutData(data);
		browseButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				browseTraceDirectoryClick();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
		});
	}

	/**
	 * create trace filename selection
	 * 
	 * @param container
	 *            The parent container.
	 */
	private void createTraceFilename(Composite container) {
		Label lblTraceFilename = new Label(container, SWT.NONE);
		lblTraceFilename.setText("Trace Filename"); //$NON-NLS-1$

		textTraceFilename = new Text(container, SWT.BORDER);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		textTraceFilename.setLayoutData(data);

		String path = preferences.getTraceFilename();
		if (path != null) {
			textTraceFilename.setText(path);
		}
		textTraceFilename.setToolTipText("The default filename to use for writing traces. " + //$NON-NLS-1$
				"Leave empty to generate a name using the current time");

		// Browse button
		Button browseButton = new Button(container, SWT.PUSH);
		browseButton.setText("Browse..."); //$NON-NLS-1$
		browseButton.setToolTipText("Browse the file system to locate the trace file");

		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		browseButton.setLayoutData(data);
		browseButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				browseTraceFilenameClick();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
		});
	}

	/**
	 * create target endianness selection
	 * 
	 * @param container
	 *            The parent container.
	 */
	private void createEndianSettings(Composite container) {
		// The radio container spans two columns, leaving the third for the Detect button.
		Composite radioContainer = new Composite(container, SWT.MULTI);
		radioContainer.setLayout(new GridLayout(2, false));

		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		radioContainer.setLayoutData(data);

		// LITTLE ENDIAN RADIO
		checkBoxIsLittleEndian = new Button(radioContainer, SWT.RADIO);
		checkBoxIsLittleEndian.setText("Target is Little Endian");
		checkBoxIsLittleEndian.setToolTipText("If checked, the Target is expected to store data as Little Endian");
		checkBoxIsLittleEndian.setSelection(preferences.isTargetLittleEndian());

		// BIG ENDIAN RADIO
		final Button checkBoxIsBigEndian = new Button(radioContainer, SWT.RADIO);
		checkBoxIsBigEndian.setText("Target is Big Endian");
		checkBoxIsBigEndian.setToolTipText("If checked, the Target is expected to store data as Big Endian");
		checkBoxIsBigEndian.setSelection(!preferences.isTargetLittleEndian());

		// Detect button
		Button detectButton = new Button(container, SWT.PUSH);
		detectButton.setText("Detect..."); //$NON-NLS-1$
		detectButton.setToolTipText("Auto-detect using project ELF file");

		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		detectButton.setLayoutData(data);
		detectButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				String path;
				try {
					// Null comes back when the dialog is cancelled, when the selection is not a
					// file, or after a browse exception.
					path = browseElfWorkspaceClick();

					if (StringUtils.isNullOrEmpty(path))
						return;

					// These holders receive the outputs of tryGetIsLittleEndian: the detected
					// flag, or an error text.
					Ref<Boolean> isLittleEndian = new Ref<Boolean>();
					Ref<String> error = new Ref<String>();

					// If detection fails, both radios keep their state and the error is shown. A
					// null or empty path from the dialog leaves them unchanged.
					if (ElfReader.tryGetIsLittleEndian(path, isLittleEndian, error)) {
						// Both radios are set explicitly, because a programmatic setSelection on
						// one SWT radio does not clear its sibling.
						checkBoxIsLittleEndian.setSelection(isLittleEndian.value);
						checkBoxIsBigEndian.setSelection(!isLittleEndian.value);
					} else {
						messageHelper.messageError("Detect error", "Unable to detect the endianness: " + error.value);
					}
				} catch (Exception ex) {
					messageHelper.messageException("Detect error", ex);
					return;
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
		});
	}

	/**
	 * create RTOS type selection
	 * 
	 * @param container
	 *            The parent container.
	 */
	private void createRtosSettings(Composite container) {
		Label lbl = new Label(container, SWT.NONE);
		lbl.setText("RTOS Type"); //$NON-NLS-1$

		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;

		// READ_ONLY limits the value to the listed RTOS types.
		comboRtosType = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboRtosType.setToolTipText("The current RTOS type");

		String[] rtosTypes = preferences.getRtosTypes();
		if (rtosTypes != null)
			comboRtosType.setItems(rtosTypes);

		String rtosType = preferences.getRtosType();
		if (rtosType != null) {
			comboRtosType.setText(rtosType);
		}
		comboRtosType.setLayoutData(data);

		// Verify button
		Button verifyButton = new Button(container, SWT.PUSH);
		verifyButton.setText("Verify..."); //$NON-NLS-1$
		verifyButton.setToolTipText("Verify the RTOS version");

		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		verifyButton.setLayoutData(data);
		// Verify is enabled only while the selected type passes isFreeRtosType; the combo listener
		// below checks again on each selection.
		verifyButton.setEnabled(Preferences.isFreeRtosType(comboRtosType.getText()));
		verifyButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				verifyRtosType();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
		});

		comboRtosType.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				verifyButton.setEnabled(Preferences.isFreeRtosType(comboRtosType.getText()));
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	/**
	 * create automatic target suspension check box.
	 * 
	 * @param container
	 *            The parent container.
	 */
	private void createAllowSuspendSettings(Composite container) {
		// The checkbox spans all three columns, so this row has no label cell and no button cell.
		checkBoxAutoSuspend = new Button(container, SWT.CHECK);
		checkBoxAutoSuspend.setText("Automatically Suspend Target");
		checkBoxAutoSuspend.setToolTipText("If checked, the Target will be suspended before reading memory.");
		checkBoxAutoSuspend.setSelection(preferences.getAutoSuspendTarget());

		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 3;
		checkBoxAutoSuspend.setLayoutData(data);
	}

	/*
	 * Browse to Tracealyzer EXE
	 */
	private void browseTracealyzerClick() {
		try {
			// The dialog is parented to the shell that is active at click time.
			FileDialog dlg = new FileDialog(Display.getCurrent().getActiveShell());
			dlg.setFilterExtensions(new String[] { "*.exe" }); //$NON-NLS-1$

			// The dialog starts from the current combo text, or else from the program files
			// folder; if both are empty, nothing is preset.
			String path = comboTracealyzerPath.getText();
			if (StringUtils.isNullOrEmpty(path))
				path = OSFolders.getProgramFilesFolder();

			if (!StringUtils.isNullOrEmpty(path))
				dlg.setFileName(path);

			path = dlg.open();

			if (!StringUtils.isNullOrEmpty(path)) {
				boolean found = false;
				// The duplicate check ignores case. For example, C:\Tools\A.exe and c:\tools\a.exe
				// count as the same, so no item is added, but the text still takes the spelling
				// just chosen.
				for (String p : comboTracealyzerPath.getItems()) {
					if (p.toLowerCase().equals(path.toLowerCase())) {
						found = true;
						break;
					}
				}

				if (!found)
					comboTracealyzerPath.add(path);

				comboTracealyzerPath.setText(path);
			}
		} catch (Exception ex) {
			messageHelper.messageException("File error", ex); //$NON-NLS-1$
		}
	}

	/*
	 * Browse for MONO EXEC
	 */
	private void browseMonoClick() {
		try {
			FileDialog dlg = new FileDialog(Display.getCurrent().getActiveShell());
			// The .exe filter is applied only on Windows; other hosts list all files.
			if (OSFolders.isWindows()) {
				dlg.setFilterExtensions(new String[] { "*.exe" }); //$NON-NLS-1$
			}

			String path = textMonoPath.getText();
			// With no current path, the program files folder is set as the starting directory;
			// otherwise the existing path is preset as the file name.
			if (StringUtils.isNullOrEmpty(path))
				dlg.setFilterPath(OSFolders.getProgramFilesFolder());
			else
				dlg.setFileName(path);

			path = dlg.open();

			if (!StringUtils.isNullOrEmpty(path))
				textMonoPath.setText(path);

		} catch (Exception ex) {
			messageHelper.messageException("File error", ex); //$NON-NLS-1$
		}
	}

	/*
	 * Browse for Trace Directory
	 */
	private void browseTraceDirectoryClick() {
		try {
			DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

			String path = textTraceDirectory.getText();
			// Falls back to the user's documents folder when the field is empty; if that is empty
			// too, the dialog keeps its own start folder.
			if (StringUtils.isNullOrEmpty(path)) {
				path = OSFolders.getUserDocumentFolder();
			}

			if (!StringUtils.isNullOrEmpty(path))
				dlg.setFilterPath(path);

			path = dlg.open();

			if (!StringUtils.isNullOrEmpty(path)) {
				textTraceDirectory.setText(path);
			}
		} catch (Exception ex) {
			messageHelper.messageException("Directory error", ex); //$NON-NLS-1$
		}
	}

	/*
	 * Browse for Trace Filename
	 */
	private void browseTraceFilenameClick() {
		try {
			FileDialog dlg = new FileDialog(Display.getCurrent().getActiveShell());

			if (OSFolders.isWindows()) {
				dlg.setFilterExtensions(new String[] { String.format("*.%s", TraceFileReader.DEFAULT_TRACE_EXTENSION) }); //$NON-NLS-1$
			}

			String path = textTraceFilename.getText();
			if (!StringUtils.isNullOrEmpty(path)) {
				// A bare name with no separator is joined to the trace directory field with
				// File.separator. For example, name run1 with directory /tmp/traces gives a
				// combined path under /tmp/traces, so the dialog opens where the file will be
				// written.
				if (!path.contains("/") && !path.contains("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
					String dir = textTraceDirectory.getText();
					if (!StringUtils.isNullOrEmpty(dir)) {
						path = StringUtils.join(File.separator, true, dir, path);
					}
				}
			}

			// An empty filename makes the dialog start in a folder: the trace directory, or else
			// the documents folder. Otherwise the path is preset as the file name.
			if (StringUtils.isNullOrEmpty(path)) {
				path = textTraceDirectory.getText();
				if (StringUtils.isNullOrEmpty(path)) {
					path = OSFolders.getUserDocumentFolder();
				}
				dlg.setFilterPath(path);
			} else {
				dlg.setFileName(path);
			}

			path = dlg.open();

			if (!StringUtils.isNullOrEmpty(path)) {
				// The dialog returns a full path, so the field then holds a directory part, and
				// per the tooltip the trace directory no longer applies to it.
				textTraceFilename.setText(path);
			}
		} catch (Exception ex) {
			messageHelper.messageException("File error", ex); //$NON-NLS-1$
		}
	}

	/*
	 * Browse for Elf Filename in the workspace
	 */
	private String browseElfWorkspaceClick() {
		try {
			ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(Display.getCurrent().getActiveShell(),
					new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
			dialog.setAllowMultiple(false);
			dialog.setTitle("Locate ELF file"); //$NON-NLS-1$
			dialog.setMessage("Select the ELF file from the workspace"); //$NON-NLS-1$
			dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
			// Containers stay visible so the tree can be navigated. A file shows only if its
			// extension contains elf, ignoring case, so ELF and elf both match and files without
			// an extension are hidden.
			dialog.addFilter(new ViewerFilter() {

				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					if (element instanceof IFile) {
						String ext = ((IFile) element).getFileExtension();
						if (ext != null) {
							return ext.toLowerCase().contains("elf"); //$NON-NLS-1$
						}
					}

					return (element instanceof IContainer);
				}

			});

			// Cancel, or any other close, yields null so the caller returns without changes.
			if (dialog.open() != Window.OK) {
				return null;
			}

			Object result = dialog.getFirstResult();
			if (!(result instanceof IFile)) {
				return null;
			}

			IFile iFile = (IFile) result;
			// Turns the workspace resource into a file-system path string that ElfReader can open.
			return iFile.getRawLocationURI().getPath();

		} catch (Exception ex) {
			// After the error is shown, control falls through to return null.
			messageHelper.messageException("Browse error", ex); //$NON-NLS-1$
		}

		return null;
	}

	/*
	 * Verify the RTOS version
	 */
	protected void verifyRtosType() {
		try {
			// Runs the version check as a forced, silent update, and this callback turns its
			// outcome into a dialog: an error description, a success message or a warning.
			FreeRtosVersionChecker.getInstance().updateAsync(CheckType.FORCE_SILENT, new ICallback<Boolean>() {
				@Override
				public void onError(ErrorType type, String error) {
					messageHelper.messageError("Error", ErrorTypeDescription.getDescription(type));
				}

				@Override
				public void onSuccess(Boolean value) {
					// A null or false result is reported as a warning, not as an error.
					if (value != null && value) {
						messageHelper.messageInformation("Success", FreeRtosVersionChecker.RESULT_VALID_VERSION);
					} else {
						messageHelper.messageWarning("Warning", "Unable to verify version");
					}
				}
			});

		} catch (Exception ex) {
			// Exceptions raised while starting the check are only logged through Debug.println; no
			// dialog is shown.
			Debug.println(this, "verifyRtosType", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Initializes the preferences page.
	 * 
	 * @param workbench
	 *            The workbench.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * Defaults the form.
	 */
	@Override
	protected void performDefaults() {
		// The default path comes from PreferenceInitializer.getDefaultString, not from
		// store.getDefaultString like the other fields. The trace filename and endianness widgets
		// are left as they are.
		comboTracealyzerPath
				.setText(com.nornevo.tracealyzer.preferences.PreferenceInitializer.getDefaultString(PreferenceConstants.P_TRACEALYZER_PATH));
		checkBoxAutoSuspend.setSelection(store.getDefaultBoolean(PreferenceConstants.P_AUTO_SUSPEND_TARGET));
		textTraceDirectory.setText(store.getDefaultString(PreferenceConstants.P_TRACE_DIRECTORY));

		// Same guard as when the launcher widgets were created, so textMonoPath and
		// checkBoxIsRunningMono are not null here.
		if (!Debug.isWindows() || Preferences.getInstance().isMonoEnvironment()) {
			checkBoxIsRunningMono.setSelection(store.getDefaultBoolean(PreferenceConstants.P_TRACEALYZER_MONO));
			textMonoPath.setText(store.getDefaultString(PreferenceConstants.P_MONO_PATH));
		}

		if (Debug.showNewVersion())
			comboTracealyzerVersion
					.setText(Preferences.getTracealyzerMajorVersionText(store.getDefaultInt(PreferenceConstants.P_TRACEALYZER_MAJOR_VERSION)));

	}

	/*
	 * Persist the page settings.
	 */
	@Override
	public boolean performOk() {
		// Store the Tracealyzer path and preference
		preferences.setTracealyzerPath(comboTracealyzerPath.getText());
		// Each value is passed to its Preferences setter first; notifyObservers runs only after
		// all of them, so observers see the complete set of changes.
		preferences.setAutoSuspendTarget(checkBoxAutoSuspend.getSelection());
		preferences.setTraceDirectory(textTraceDirectory.getText());
		preferences.setTraceFilename(textTraceFilename.getText());

		// Launcher settings are saved only under the condition that built their widgets; otherwise
		// the stored values stay as they were.
		if (!Debug.isWindows() || Preferences.getInstance().isMonoEnvironment()) {
			preferences.setIsMono(checkBoxIsRunningMono.getSelection());
			preferences.setMonoPath(textMonoPath.getText());
		}

		if (Debug.showNewVersion())
			preferences.setTracealyzerMajorVersion(comboTracealyzerVersion.getText());

		if (Debug.isDebug())
			preferences.setTargetIsLittleEndian(checkBoxIsLittleEndian.getSelection());

		// Observers are notified once per OK or Apply, even if no value changed.
		preferences.notifyObservers();

		// PreferencePage.performOk returns true, which lets the dialog accept the change and
		// close.
		return super.performOk();
	}
}
