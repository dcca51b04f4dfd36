/*
 * Command that starts the external analyzer through TracealyzerLauncher. The handler observes
 * Preferences and stays enabled only while the configured path is valid, refreshing on each
 * notification and unregistering in dispose. The static execute can also be called without a
 * command event: it starts the Connection first, then the launcher, and reports the launcher's
 * outcome through the supplied MessageHelper.
 */
package com.nornevo.tracealyzer.ui.handlers;

import com.nornevo.tracealyzer.communication.Connection;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.ui.util.MessageHelper;
import com.nornevo.tracealyzer.ui.util.TracealyzerLauncher;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.StringUtils;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class LaunchTracealyzerHandler extends AbstractHandler implements Observer {

	public LaunchTracealyzerHandler() {
		Preferences.getInstance().addObserver(this);
		refreshPreferences();
	}

	private void refreshPreferences() {
		Preferences preferences = Preferences.getInstance();
		setBaseEnabled(preferences.isTracealyzerPathValid());
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		execute(new MessageHelper(window.getShell()));
		return null;
	}

	@Override
	public void dispose() {
		super.dispose();
		Preferences.getInstance().deleteObserver(this);
	}

	/**
	 * A successful launch shows a message only when debug spam is on. On failure nothing is shown
	 * if the status is null or empty; otherwise an error outranks a warning, and a plain status
	 * appears only in debug mode.
	 */
	public static void execute(MessageHelper helper) {

		Connection connection = Connection.getInstance();
		connection.start();

		TracealyzerLauncher launcher = TracealyzerLauncher.getInstance();
		launcher.start(helper, true);

		if (launcher.isRunning()) {
			if (Debug.isDebugSpam()) {
				helper.messageInformation("Acme", "Tracealyzer launched");
			}
		} else {
			boolean error = launcher.getReporter().isError();
			boolean warning = launcher.getReporter().isWarning();
			String status = launcher.getReporter().getStatus();
			if (StringUtils.isNullOrEmpty(status)) {
				return;
			}
			if (error) {
				helper.messageError("Error", status);
			} else if (warning) {
				helper.messageWarning("Warning", status);
			} else if (Debug.isDebug()) {
				helper.messageInformation("Information", status);
			}
		}
	}

	public void update(Observable o, Object arg) {
		if (o instanceof Preferences) {
			refreshPreferences();
		}
	}
}
