/*
 * Test-side bundle that starts with the workbench, installs a display filter that catches every
 * dialog shell as it is shown, and starts a daemon thread reading commands from stdin. Each line
 * is split into a verb and an argument and dispatched in run(); every reply line gets the "@@"
 * prefix, and every command, failed or not, ends with "@@done". Work that only inspects the UI
 * runs through ui() with syncExec, so the reply waits for it, while commands and view actions go
 * through asyncExec because they may open modal dialogs. handleDialog then answers those dialogs
 * from the UI thread, using answerYes and pagePlan as set by earlier commands. Reflection reaches
 * protected dialog methods and private fields.
 */
package com.nornevo.tracealyzer.tests.driver;

import com.nornevo.tracealyzer.communication.Connection;
import com.nornevo.tracealyzer.configuration.CheckType;
import com.nornevo.tracealyzer.configuration.NornevoTraceChecker;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.readers.ErrorType;
import com.nornevo.tracealyzer.readers.ICallback;
import com.nornevo.tracealyzer.stubs.board.SimulatedBoard;
import com.nornevo.tracealyzer.stubs.board.TargetDescription;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.views.IViewCategory;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Test-only bundle for IdeTest: reads commands from stdin, works on the UI thread as a user would
 * and prints what it sees as lines starting with "@@". A reply ends with "@@done". Every dialog
 * it meets is printed as "@@dialog title | message" and closed; a question gets the answer set by
 * the "answer" command.
 */
public class Driver implements IStartup {

	private static final String VIEW_ID = "com.nornevo.tracealyzer.ui.views.TracealyzerView";
	private static final String PREFERENCES_COMMAND = "com.nornevo.tracealyzer.ui.commands.preferences";
	private static final String BOARD_COMMAND = "com.nornevo.tracealyzer.stubs.board.debug";

	private Display display;
	/**
	 * Written by the command thread and read on the UI thread, hence volatile; true picks the
	 * first button of a question.
	 */
	private volatile boolean answerYes = true;
	/**
	 * The default closes a preference dialog that opens without a plan from an earlier prefpage
	 * command.
	 */
	private volatile String pagePlan = "cancel";

	@Override
	public void earlyStartup() {
		display = PlatformUI.getWorkbench().getDisplay();
		// A JFace window stores itself as its shell's data, so a Dialog in the data marks the
		// shell as a dialog's shell.
		display.syncExec(() -> display.addFilter(SWT.Show, event -> {
			if (event.widget instanceof Shell && ((Shell) event.widget).getData() instanceof Dialog) {
				Shell shell = (Shell) event.widget;
				// Handling is deferred until after the Show event, so it runs within the dialog's
				// own event loop once the shell has been shown.
				display.asyncExec(() -> handleDialog(shell, (Dialog) shell.getData()));
			}
		}));
		Thread thread = new Thread(this::readCommands, "IDE test driver");
		// A daemon thread keeps the blocked stdin read from holding the JVM open after the
		// workbench closes.
		thread.setDaemon(true);
		thread.start();
	}

	private static void out(String line) {
		// Line breaks are escaped and carriage returns dropped, so each message stays on one line;
		// flushing makes the line visible to the reader at once.
		System.out.println("@@" + line.replace("\r", "").replace("\n", "\\n"));
		System.out.flush();
	}

	private void readCommands() {
		out("ready");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] words = line.trim().split(" ", 2);
				try {
					// A line with no space gives an empty argument, so "pref filename " clears the
					// filename.
					run(words[0], words.length > 1 ? words[1] : "");
				} catch (Throwable ex) {
					out(" error " + ex);
				}
				out("done");
			}
		} catch (Exception ex) {
			out(" error " + ex);
		}
	}

	private void run(String command, String argument) throws Exception {
		Preferences preferences = Preferences.getInstance();
		switch (command) {
		case "bundles":
			for (String name : argument.split(" ")) {
				Bundle bundle = org.eclipse.core.runtime.Platform.getBundle(name);
				out(" bundle " + name + " " + (bundle == null ? "missing" : bundle.getState() == Bundle.ACTIVE ? "active" : "state" + bundle.getState()));
			}
			break;
		case "server":
			Connection connection = Connection.getInstance();
			out(" server " + connection.getCurrentState() + " " + connection.getLocalPort());
			break;
		case "version":
			preferences.setTracealyzerMajorVersion(Integer.parseInt(argument));
			// Observers hear of the change only through this call; without it the server and view
			// would not react.
			preferences.notifyObservers();
			break;
		case "pref":
			String[] pair = argument.split(" ", 2);
			String value = pair.length > 1 ? pair[1] : "";
			switch (pair[0]) {
			case "autoSuspend": preferences.setAutoSuspendTarget(Boolean.parseBoolean(value)); break;
			case "mono": preferences.setIsMono(Boolean.parseBoolean(value)); break;
			case "monoPath": preferences.setMonoPath(value); break;
			case "path": preferences.setTracealyzerPath(value); break;
			case "filename": preferences.setTraceFilename(value); break;
			default: throw new IllegalArgumentException(pair[0]);
			}
			// One notification after any setting lets views and the server pick up the new value.
			preferences.notifyObservers();
			break;
		case "prefs":
			out(" pref path=" + preferences.getTracealyzerPath());
			out(" pref previous=" + String.join(";", preferences.getPreviousTracealyzerPaths()));
			out(" pref mono=" + preferences.isMonoEnvironment());
			out(" pref monoPath=" + preferences.getMonoPath());
			out(" pref traceDirectory=" + preferences.getTraceDirectory());
			out(" pref filename=" + preferences.getTraceFilename());
			out(" pref autoSuspend=" + preferences.getAutoSuspendTarget());
			out(" pref littleEndian=" + preferences.isTargetLittleEndian());
			break;
		case "menu":
			ui(() -> menu(argument));
			break;
		case "viewlist":
			for (IViewCategory category : PlatformUI.getWorkbench().getViewRegistry().getCategories()) {
				for (var view : category.getViews()) {
					if (view.getId().equals(VIEW_ID)) {
						out(" view " + category.getLabel() + "/" + view.getLabel());
					}
				}
			}
			break;
		case "view":
			ui(() -> page().showView(VIEW_ID));
			ui(this::rows);
			break;
		case "rows":
			ui(this::rows);
			break;
		case "editors":
			// Each editor of the link column listens to the table's resizing
			ui(() -> out(" editors " + ((TableViewer) view().getSite().getSelectionProvider()).getTable().getListeners(SWT.Resize).length));
			break;
		case "launcherthreads":
			// Counts the live threads whose stack holds the launcher class's run method, i.e.
			// running launch watchers.
			out(" threads " + Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
					frame -> frame.getClassName().equals("com.nornevo.tracealyzer.ui.util.TracealyzerLauncher") && frame.getMethodName().equals("run"))).count());
			break;
		case "action":
			ui(() -> viewAction(argument));
			break;
		case "link":
			ui(this::clickLink);
			break;
		case "command":
			command(argument);
			break;
		case "answer":
			answerYes = "yes".equals(argument);
			break;
		case "prefpage":
			pagePlan = argument;
			command(PREFERENCES_COMMAND);
			break;
		case "board":
			command(BOARD_COMMAND);
			break;
		case "boardbad":
			// The sample target with a broken start or end marker of the recorder buffer
			String markers = "start".equals(argument) ? "01 02 03 04 71 72" : "0a 0b 0c 0d 71 72";
			String text;
			try (InputStream in = TargetDescription.class.getResourceAsStream(TargetDescription.SAMPLE_RESOURCE)) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Changes the byte after the first four of the chosen sequence to 00, e.g. "0a 0b 0c
			// 0d 71 72" becomes "0a 0b 0c 0d 00 72", and starts a board from the edited
			// description.
			text = text.replace(markers, markers.replace(" 71 72", " 00 72"));
			SimulatedBoard.start(TargetDescription.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
			break;
		case "checktwice":
			// A check started from the callback of another, as Save Trace's trace reader does
			NornevoTraceChecker checker = NornevoTraceChecker.getInstance();
			CompletableFuture<Boolean> second = new CompletableFuture<Boolean>();
			// The second check starts inside the first one's callback, and only its result
			// completes the future.
			checker.updateAsync(CheckType.FORCE, result(first -> checker.updateAsync(CheckType.FORCE_SILENT, result(second::complete))));
			// Waits up to 30 s; a timeout is thrown and printed as an error line.
			out(" check " + second.get(30, TimeUnit.SECONDS));
			break;
		case "boardstate":
			SimulatedBoard board = SimulatedBoard.getCurrent();
			// Prints "none" when no board exists, otherwise the state and the session id.
			out(" board " + (board == null ? "none" : (board.isSuspended() ? "suspended" : "running") + " " + board.getSession().getId()));
			break;
		case "exit":
			ui(() -> PlatformUI.getWorkbench().close());
			break;
		default:
			throw new IllegalArgumentException(command);
		}
	}

	/** A callback that hands on the result, and false for an error. */
	private static ICallback<Boolean> result(Consumer<Boolean> consumer) {
		// Mapping errors to false means the future in checktwice completes on either outcome.
		return new ICallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				consumer.accept(result);
			}

			@Override
			public void onError(ErrorType type, String message) {
				consumer.accept(false);
			}
		};
	}

	/**
	 * syncExec's Runnable cannot throw checked exceptions, so the result and any failure cross to
	 * the calling thread in one-element arrays and the failure is thrown again there.
	 */
	private Object ui(Callable<Object> work) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		display.syncExec(() -> {
			try {
				result[0] = work.call();
			} catch (Exception ex) {
				failure[0] = ex;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return result[0];
	}

	private interface UiWork {
		void run() throws Exception;
	}

	/**
	 * Lets void lambdas be passed to ui(); the work's value is dropped as null.
	 */
	private void ui(UiWork work) throws Exception {
		ui(() -> {
			work.run();
			return null;
		});
	}

	/** Runs a command by id as the menu does; it may open dialogs, so the reply does not wait. */
	private void command(String id) {
		// The command thread returns at once, so the reply ends while the command's dialogs are
		// still being handled through the filter.
		display.asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
			} catch (Exception ex) {
				// The failure is printed in the dialog format so that the test, which reads dialog
				// lines, sees it.
				out("dialog command failed | " + id + ": " + ex);
			}
		});
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static IViewPart view() {
		IViewPart view = page().findView(VIEW_ID);
		if (view == null) {
			throw new IllegalStateException("view not open");
		}
		return view;
	}

	private void menu(String label) {
		for (MenuItem item : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar().getItems()) {
			// The "&" mnemonic markers are stripped before labels are compared.
			if (item.getText().replace("&", "").equals(label)) {
				Menu menu = item.getMenu();
				// The Show event makes the menu's contributions refresh their enabled state before
				// it is read; Hide follows so the menu is left as it was.
				menu.notifyListeners(SWT.Show, new Event());
				for (MenuItem entry : menu.getItems()) {
					// Entries with empty text, such as separators, are skipped.
					if (!entry.getText().isEmpty()) {
						out(" item " + entry.getText().replace("&", "") + " enabled=" + entry.isEnabled());
					}
				}
				menu.notifyListeners(SWT.Hide, new Event());
			}
		}
	}

	/** One line a row: title | details | type (1 plain, 2 warning, 3 error) | icon | link. */
	private void rows() throws Exception {
		TableViewer viewer = (TableViewer) view().getSite().getSelectionProvider();
		for (TableItem item : viewer.getTable().getItems()) {
			Object row = item.getData();
			// Column 1 holds the title, column 2 the details and column 0 the icon; type and link
			// title are read from the row object by reflection.
			out(" row " + item.getText(1) + " | " + item.getText(2) + " | " + invoke(row, "getType")
					+ " | " + (item.getImage(0) != null) + " | " + invoke(row, "getUrlTitle"));
		}
	}

	private void viewAction(String text) {
		for (IContributionItem item : view().getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
				// The action may open a dialog, so it runs later on the UI thread; only the first
				// match runs.
				display.asyncExec(((ActionContributionItem) item).getAction()::run);
				return;
			}
		}
		throw new IllegalArgumentException("no view action " + text);
	}

	private void clickLink() throws Exception {
		TableViewer viewer = (TableViewer) view().getSite().getSelectionProvider();
		for (Control control : viewer.getTable().getChildren()) {
			// Only visible links are reported and clicked, and each of them is.
			if (control instanceof Link && control.isVisible()) {
				out(" link " + ((Link) control).getText());
				control.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	private void handleDialog(Shell shell, Dialog dialog) {
		// A progress dialog, such as the one of the workspace save at exit, closes by itself
		if (shell.isDisposed() || dialog instanceof ProgressMonitorDialog) {
			return;
		}
		try {
			if (dialog instanceof PreferenceDialog) {
				handlePreferences((PreferenceDialog) dialog);
			} else if (dialog instanceof ElementTreeSelectionDialog) {
				// The ELF file of the sample firmware, as the user would pick it
				Object file = ResourcesPlugin.getWorkspace().getRoot().getProject("firmware").getFile("firmware.elf");
				((org.eclipse.jface.viewers.Viewer) invoke(dialog, "getTreeViewer")).setSelection(new StructuredSelection(file), true);
				out("dialog " + shell.getText() + " | selected " + file);
				invoke(dialog, "okPressed");
			} else if (dialog instanceof MessageDialog) {
				String[] buttons = (String[]) field(MessageDialog.class, dialog, "buttonLabels");
				// With more than one button and answerYes false, the second button is pressed;
				// otherwise the first. For example OK and Cancel with "no" give Cancel.
				int answer = buttons.length > 1 && !answerYes ? 1 : 0;
				out("dialog " + shell.getText() + " | " + field(IconAndMessageDialog.class, dialog, "message") + " | " + buttons[answer].replace("&", ""));
				invoke(dialog, "buttonPressed", answer);
			} else {
				out("dialog " + shell.getText() + " | (other dialog) | Cancel");
				dialog.close();
			}
		} catch (Exception ex) {
			out("dialog " + shell.getText() + " | driver failed: " + ex);
			// The dialog is closed even after a failure, so its modal loop does not block the UI.
			dialog.close();
		}
	}

	/**
	 * Works through the preference page as the plan says, steps separated by ",": read (prints
	 * every field), defaults (Restore Defaults), set:label:value (a text or combo after its label),
	 * select:text (a radio or check box), detect (Detect... and pick the sample ELF), ok, cancel.
	 */
	private void handlePreferences(PreferenceDialog dialog) throws Exception {
		Composite page = (Composite) ((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).getControl();
		out("dialog " + dialog.getShell().getText() + " | page " + dialog.getSelectedPage().getClass().getSimpleName());
		for (String step : pagePlan.split(",")) {
			// The limit of 3 keeps any further ":" inside the value, e.g. "set:Trace
			// Filename:frompage" gives the label "Trace Filename" and the value "frompage".
			String[] parts = step.split(":", 3);
			switch (parts[0]) {
			case "read":
				fields(page, null, parts.length > 1 ? parts[1] : "");
				break;
			case "defaults":
				press(dialog.getShell(), "Restore Defaults");
				break;
			case "set":
				fields(page, parts[1], parts[2]);
				break;
			case "select":
				Button button = find(page, parts[1]);
				for (Control sibling : button.getParent().getChildren()) {
					// For a radio button, all radio siblings in the same parent are cleared and
					// only the target stays set.
					if ((sibling.getStyle() & SWT.RADIO) != 0 && (button.getStyle() & SWT.RADIO) != 0) {
						((Button) sibling).setSelection(sibling == button);
					}
				}
				// Radio buttons always end up selected, check boxes are toggled; setSelection
				// fires no event, so the listeners are notified next.
				button.setSelection((button.getStyle() & SWT.RADIO) != 0 || !button.getSelection());
				button.notifyListeners(SWT.Selection, new Event());
				break;
			case "detect":
				press(page, "Detect...");
				break;
			case "ok":
				invoke(dialog, "okPressed");
				break;
			case "cancel":
				invoke(dialog, "cancelPressed");
				break;
			default:
				throw new IllegalArgumentException(step);
			}
		}
		out("page done");
	}

	/** Prints every field as "@@page <phase> label=value", or sets the field after the label. */
	private String fields(Composite parent, String setLabel, String phaseOrValue) {
		// label holds the last Label text seen, so each Combo or Text pairs with the label that
		// comes before it in child order.
		String label = "";
		for (Control control : parent.getChildren()) {
			if (control instanceof Label) {
				label = ((Label) control).getText();
			} else if (control instanceof Combo || control instanceof Text) {
				if (label.equals(setLabel)) {
					if (control instanceof Combo) {
						((Combo) control).setText(phaseOrValue);
					} else {
						((Text) control).setText(phaseOrValue);
					}
				} else if (setLabel == null) {
					String value = control instanceof Combo ? ((Combo) control).getText() + " items=" + String.join(";", ((Combo) control).getItems())
							: ((Text) control).getText();
					out("page " + phaseOrValue + " " + label + "=" + value + (control.getEnabled() ? "" : " (disabled)"));
				}
			} else if (control instanceof Button && (control.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0 && setLabel == null) {
				out("page " + phaseOrValue + " " + ((Button) control).getText() + "=" + ((Button) control).getSelection());
			} else if (control instanceof Composite) {
				// The returned label carries the last label out of a nested composite, so a field
				// that follows it still pairs with that label.
				label = fields((Composite) control, setLabel, phaseOrValue);
			}
		}
		return label;
	}

	private static Button find(Composite parent, String text) {
		for (Control control : parent.getChildren()) {
			// A depth-first search that returns the first match ignoring "&", or null when none
			// matches.
			if (control instanceof Button && ((Button) control).getText().replace("&", "").equals(text)) {
				return (Button) control;
			} else if (control instanceof Composite) {
				Button button = find((Composite) control, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	private static void press(Composite parent, String text) {
		find(parent, text).notifyListeners(SWT.Selection, new Event());
	}

	private static Object field(Class<?> type, Object target, String name) throws Exception {
		// Only the named class is searched, so callers give the class that declares the field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** Calls a method, also a protected one or one of a private class, by name and argument count. */
	private static Object invoke(Object target, String name, Object... args) throws Exception {
		// The search climbs from the runtime class through its superclasses and calls the first
		// method matching the name and the number of arguments, including protected or private
		// ones.
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
