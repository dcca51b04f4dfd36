/*
 * Command that opens the plugin's preference page on the active window's shell; the checked lookup
 * throws ExecutionException when no window is active.
 */
package com.nornevo.tracealyzer.ui.handlers;

import com.nornevo.tracealyzer.ui.preferences.TracealyzerPage;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class PreferencesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		TracealyzerPage.launch(window.getShell());
		return null;
	}

}
