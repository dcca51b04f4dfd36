package com.nornevo.tracealyzer.ui;

import com.nornevo.tracealyzer.communication.Connection;
import com.nornevo.tracealyzer.ui.util.MessageHelper;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class Startup implements IStartup {

	public Startup() {}

	/**
	 * Hands the Connection a message helper on the workbench window, so requests from Tracealyzer
	 * can ask the user; the workbench calls it after startup.
	 */
	public void earlyStartup() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().syncExec(() -> Connection.getInstance().setMessageHandler(
				new MessageHelper(workbench.getActiveWorkbenchWindow().getShell())));
	}

}
