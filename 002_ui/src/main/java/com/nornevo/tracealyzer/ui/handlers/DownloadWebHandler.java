/*
 * Menu command for the download page, built the same way as the default web handler. A non-empty
 * branding URL overrides the fallback constant, a non-empty branding label renames the item, and
 * the branding's download flag can disable the command.
 */
package com.nornevo.tracealyzer.ui.handlers;

import com.nornevo.tracealyzer.ui.preferences.Branding;
import com.nornevo.tracealyzer.ui.util.WebHelper;
import com.nornevo.tracealyzer.util.StringUtils;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class DownloadWebHandler extends AbstractHandler implements IElementUpdater {

	private static final String DEFAULT_URL = "http://www.acme.example/download";

	/**
	 * Enablement is decided only here, at construction; nothing else in this class calls
	 * setBaseEnabled, so a later change to the branding flag does not affect this instance.
	 */
	public DownloadWebHandler() {
		Branding branding = Branding.getInstance();
		if (!branding.showDownload()) {
			setBaseEnabled(false);
		}
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		String url = DEFAULT_URL;
		Branding branding = Branding.getInstance();
		if (!StringUtils.isNullOrEmpty(branding.getDownloadUrl())) {
			url = branding.getDownloadUrl();
		}
		WebHelper.getInstance().openUrl(event, url);
		return null;
	}

	public void updateElement(UIElement element, Map parameters) {
		Branding branding = Branding.getInstance();
		String text = branding.getDownloadUrlLabel();
		if (!StringUtils.isNullOrEmpty(text)) {
			element.setText(text);
		}
	}

}
