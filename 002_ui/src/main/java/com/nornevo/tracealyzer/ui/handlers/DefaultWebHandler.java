/*
 * Menu command that opens a web page. execute uses the branding's default URL when it is set and
 * non-empty, otherwise the built-in fallback constant, and passes it to WebHelper with the command
 * event. updateElement renames the menu item from the branding label.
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

public class DefaultWebHandler extends AbstractHandler implements IElementUpdater {

	private static final String DEFAULT_URL = "http://www.acme.example/";

	public Object execute(ExecutionEvent event) throws ExecutionException {
		String url = DEFAULT_URL;
		Branding branding = Branding.getInstance();
		if (!StringUtils.isNullOrEmpty(branding.getDefaultUrl())) {
			url = branding.getDefaultUrl();
		}
		WebHelper.getInstance().openUrl(event, url);
		return null;
	}

	/**
	 * When the label is null or empty the element keeps whatever text it already had.
	 */
	public void updateElement(UIElement element, Map parameters) {
		Branding branding = Branding.getInstance();
		String text = branding.getDefaultUrlLabel();
		if (!StringUtils.isNullOrEmpty(text)) {
			element.setText(text);
		}
	}

}
