/*
 * Saves a trace and hands the resulting file to the external analyzer. execute starts the
 * Connection, then requests a forced check of the trace setup. Only a true result goes on to a
 * file request. The returned filename is delivered as a queued message over the Connection when
 * the launcher is running and the preferences report message support; otherwise it is passed
 * through a launcher start. Every callback captures the MessageHelper passed down and reports
 * failures through it.
 */
package com.nornevo.tracealyzer.ui.handlers;

import com.nornevo.tracealyzer.communication.Connection;
import com.nornevo.tracealyzer.communication.TraceFileResponseMessage;
import com.nornevo.tracealyzer.configuration.CheckType;
import com.nornevo.tracealyzer.configuration.NornevoTraceChecker;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.readers.ErrorType;
import com.nornevo.tracealyzer.readers.ErrorTypeDescription;
import com.nornevo.tracealyzer.readers.ICallback;
import com.nornevo.tracealyzer.readers.TraceFileReader;
import com.nornevo.tracealyzer.ui.util.MessageHelper;
import com.nornevo.tracealyzer.ui.util.TracealyzerLauncher;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.StringUtils;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class SaveTraceHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		execute(new MessageHelper(window.getShell()));
		return null;
	}

	public static void execute(final MessageHelper helper) {

		Connection connection = Connection.getInstance();
		connection.start();

		verifyNornevoTrace(helper);
	}

	private static void verifyNornevoTrace(final MessageHelper helper) {
		final NornevoTraceChecker checker = NornevoTraceChecker.getInstance();
		// If the result is null or false and the reporter shows neither an error nor a warning, no
		// dialog is shown at all.
		checker.updateAsync(CheckType.FORCE, new ICallback<Boolean>() {
			public void onSuccess(Boolean result) {
				if (result != null && result) {
					runRequest(helper);
				} else if (checker.getReporter().isError()) {
					helper.messageError("Save Trace Error", String.format("Unable to save trace: %s", checker.getReporter().getStatus()));
				} else if (checker.getReporter().isWarning()) {
					helper.messageWarning("Save Trace Warning", String.format("Unable to save trace: %s", checker.getReporter().getStatus()));
				}
			}
			// The error type's fixed description comes first, then the reporter's error or warning
			// status, and the raw reason is the last resort, so each call ends in exactly one
			// dialog.
			public void onError(ErrorType type, String reason) {
				String description = ErrorTypeDescription.getDescription(type);
				if (!StringUtils.isNullOrEmpty(description)) {
					helper.messageError("Save Trace Error", description);
				} else if (checker.getReporter().isError()) {
					helper.messageError("Save Trace Error", String.format("Unable to save trace: %s", checker.getReporter().getStatus()));
				} else if (checker.getReporter().isWarning()) {
					helper.messageWarning("Save Trace Warning", String.format("Unable to save trace: %s", checker.getReporter().getStatus()));
				} else {
					helper.messageError("Save Trace Error", reason);
				}
			}
		});
	}

	/**
	 * The preferences, launcher and reader singletons are captured as finals so the anonymous
	 * callback can use them.
	 */
	private static void runRequest(final MessageHelper helper) {
		final Preferences preferences = Preferences.getInstance();
		final TracealyzerLauncher launcher = TracealyzerLauncher.getInstance();
		final TraceFileReader reader = TraceFileReader.getInstance();

		reader.requestAsync(helper, "", new ICallback<String>() {
			@Override
			public void onSuccess(String filename) {
				if (!StringUtils.isNullOrEmpty(filename)) {
					String viaString = null;
					if (launcher.isRunning() && preferences.doesTracealyzerSupportMessages()) {
						viaString = "as message";
						try {
							Connection.getInstance().enqueueMessage(new TraceFileResponseMessage(null, filename));
						} catch (ParserConfigurationException e) {
							Debug.println(SaveTraceHandler.class, "traceFileHandler.onSuccess", e);
							helper.messageError("Save Trace Error", "Unable to create message");
							return;
						}
					} else {
						// The launcher returns a three-way Boolean. Null is logged as indirect
						// delivery, false ends with an error dialog and no success log, and true
						// means the filename went as a launch argument.
						Boolean result = launcher.start(helper, filename, false);
						if (result == null) {
							viaString = "indirect";
						} else if (!result) {
							helper.messageError("Save Trace Error", "Unable to send trace to Tracealyzer");
							return;
						} else {
							viaString = "as argument";
						}
					}
					// Here this is the anonymous callback, not the handler; the other log calls in
					// this class pass SaveTraceHandler.class.
					Debug.println(this, "runRequest.onSuccess", String.format("Saved trace to file '%s' (%s)", filename, viaString));
					if (Debug.isDebug()) {
						helper.messageInformation("Save Trace Success", String.format("Saved trace to file '%s'", filename));
					}
				} else {
					// Reached when the reader reports success but the filename is null or empty.
					helper.messageError("Save Trace Error", "Unable to save trace: No filename supplied");
				}
			}

			@Override
			public void onError(ErrorType type, String reason) {
				Debug.println(SaveTraceHandler.class, "execute.onError", String.format("Unable to save trace: %s", reason));
				// A USER_NOT_SUSPENDED error is logged but shows no dialog; any other type shows
				// its fixed description.
				if (type == ErrorType.USER_NOT_SUSPENDED) {
					return;
				}
				helper.messageError("Save Trace Error", ErrorTypeDescription.getDescription(type));
			}
		});
	}
}
