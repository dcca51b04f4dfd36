package com.nornevo.tracealyzer.ui;

import org.eclipse.ui.IStartup;

public class Startup implements IStartup {

	public Startup() {}

	/**
	 * Does nothing; the workbench calls it after startup.
	 */
	public void earlyStartup() {
	}

}
