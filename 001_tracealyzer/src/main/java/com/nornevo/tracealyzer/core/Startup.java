package com.nornevo.tracealyzer.core;

import com.nornevo.tracealyzer.target.ContextManager;

import org.eclipse.ui.IStartup;

/**
 * Called at startup. Used here to simply access the ContextManager
 * (and thus create it) to get some basic classes set up.
 */
public class Startup implements IStartup
{

	@Override
	public void earlyStartup()
	{
		// Only the side effect of this call matters; the returned instance is discarded.
		ContextManager.getInstance();
	}

}
