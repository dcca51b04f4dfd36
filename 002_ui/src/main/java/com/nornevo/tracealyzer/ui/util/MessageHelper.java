/*
 * Shows workbench dialogs and routes error and warning text to a Reporter. The report methods
 * format caller, method and text through Debug and pass the result to the Reporter, or print it
 * with Debug.println when no reporter is given. The message methods wrap one MessageDialog call in
 * a Runnable and hand it to exec, which runs it synchronously on the shell's display. Failures
 * inside exec are sent back through the report methods with the same reporter. The confirm and
 * question variants return the dialog's answer through a Ref.
 */
package com.nornevo.tracealyzer.ui.util;

import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.IMessageHelper;
import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.Reporter;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class MessageHelper implements IMessageHelper {

	/**
	 * Parent of every dialog; it may be null, and exec checks for that before any dialog is
	 * opened.
	 */
	private final Shell shell;

	/**
	 * The workbench window shell.
	 *
	 * @return shell
	 */
	Shell getShell() {
		return shell;
	}

	/**
	 * Constructor.
	 *
	 * @param shell
	 *            The workbench window shell.
	 */
	public MessageHelper(Shell shell) {
		this.shell = shell;
	}

	@Override
	public void reportException(Reporter reporter, Object caller, String method, Exception e) {
		if (reporter == null) {
			Debug.println(caller, method, e);
			return;
		}

		// The exception text is formatted with argument 10 here, while messageException passes 0
		// for the text it shows in a dialog.
		String text = Debug.formatException(e, 10);
		StringBuilder builder = new StringBuilder();
		Debug.formatText(builder, caller, method, text, false);
		reporter.reportError(builder.toString());
	}

	/**
	 * @see IMessageHelper#reportError(Reporter, Object, String, String)
	 */
	@Override
	public void reportError(Reporter reporter, Object caller, String method, String text) {
		if (reporter == null) {
			Debug.println(caller, method, text);
			return;
		}

		StringBuilder builder = new StringBuilder();
		Debug.formatText(builder, caller, method, text, false);
		reporter.reportError(builder.toString());
	}

	/**
	 * @see IMessageHelper#reportWarning(Reporter, Object, String, String)
	 */
	@Override
	public void reportWarning(Reporter reporter, Object caller, String method, String text) {
		if (reporter == null) {
			Debug.println(caller, method, text);
			return;
		}

		StringBuilder builder = new StringBuilder();
		Debug.formatText(builder, caller, method, text, false);
		reporter.reportWarning(builder.toString());
	}

	/**
	 * Guard execution helper.
	 *
	 * @param reporter
	 *            The reporter object. May be <b>null</b>.
	 * @param runnable
	 *            The runnable to execute.
	 */
	private void exec(final Reporter reporter, final Runnable runnable) {
		// With a null shell no dialog opens, so messageConfirm and messageQuestion return false.
		// With a null reporter the warning only reaches Debug.println.
		if (shell == null) {
			reportWarning(reporter, MessageHelper.class, "exec", "Shell is null");
			return;
		}

		Display display = shell.getDisplay();
		if (display == null) {
			reportWarning(reporter, MessageHelper.class, "exec", "Display is null");
			return;
		}

		try {
			// syncExec blocks the caller until the runnable has finished on the UI thread. That is
			// why a result written inside run() can be read right after exec returns.
			display.syncExec(runnable);
		} catch (Exception ex) {
			// Catching here keeps a failing dialog from propagating to the caller. The problem is
			// reported instead, using the caller's reporter or Debug when that is null.
			reportException(reporter, MessageHelper.class, "exec", ex);
		}
	}

	/**
	 * @see IMessageHelper#messageException(String, Exception)
	 */
	@Override
	public void messageException(String title, Exception e) {
		// This passes no reporter, so any failure to show the dialog ends up in Debug.println
		// only.
		messageError(title, Debug.formatException(e, 0));
	}

	/**
	 * @see IMessageHelper#messageError(String, String)
	 */
	@Override
	public void messageError(final String title, final String text) {
		messageError(null, title, text);
	}

	/**
	 * @see IMessageHelper#messageError(Reporter, String, String)
	 */
	@Override
	public void messageError(final Reporter reporter, final String title, final String text) {
		exec(reporter, new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(shell, title, text);
			}
		});
	}

	/**
	 * @see IMessageHelper#messageWarning(String, String)
	 */
	@Override
	public void messageWarning(final String title, final String text) {
		messageWarning(null, title, text);
	}

	/**
	 * @see IMessageHelper#messageWarning(Reporter, String, String)
	 */
	@Override
	public void messageWarning(final Reporter reporter, final String title, final String text) {
		exec(reporter, new Runnable() {
			@Override
			public void run() {
				MessageDialog.openWarning(shell, title, text);
			}
		});
	}

	/**
	 * @see IMessageHelper#messageInformation(String, String)
	 */
	@Override
	public void messageInformation(final String title, final String text) {
		messageInformation(null, title, text);
	}

	/**
	 * @see IMessageHelper#messageInformation(Reporter, String, String)
	 */
	@Override
	public void messageInformation(final Reporter reporter, final String title, final String text) {
		exec(reporter, new Runnable() {
			@Override
			public void run() {
				MessageDialog.openInformation(shell, title, text);
			}
		});
	}

	/**
	 * @see IMessageHelper#messageConfirm(String, String)
	 */
	@Override
	public boolean messageConfirm(final String title, final String text) {
		return messageConfirm(null, title, text);
	}

	/**
	 * @see IMessageHelper#messageConfirm(Reporter, String, String)
	 */
	@Override
	public boolean messageConfirm(final Reporter reporter, final String title, final String text) {
		// The result starts as false, so a dialog that was skipped (null shell or display) or that
		// threw is read as a refusal.
		final Ref<Boolean> result = new Ref<Boolean>(false);
		exec(reporter, new Runnable() {
			@Override
			public void run() {
				// openConfirm returns true only when the user presses OK. Closing or cancelling
				// the dialog gives false.
				result.value = MessageDialog.openConfirm(shell, title, text);
			}
		});

		return result.value;
	}

	/**
	 * @see IMessageHelper#messageQuestion(String, String)
	 */
	@Override
	public boolean messageQuestion(final String title, final String message) {
		return messageQuestion(null, title, message);
	}

	/**
	 * @see IMessageHelper#messageQuestion(Reporter, String, String)
	 */
	@Override
	public boolean messageQuestion(final Reporter reporter, final String title, final String message) {
		// Same pattern as messageConfirm: the default is false in case exec never runs the
		// runnable.
		final Ref<Boolean> result = new Ref<Boolean>(false);
		exec(reporter, new Runnable() {
			@Override
			public void run() {
				// openQuestion returns true only for Yes.
				result.value = MessageDialog.openQuestion(shell, title, message);
			}
		});

		return result.value;
	}
}
