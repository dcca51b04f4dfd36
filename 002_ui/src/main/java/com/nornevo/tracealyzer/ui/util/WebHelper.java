package com.nornevo.tracealyzer.ui.util;

import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.Reporter;
import com.nornevo.tracealyzer.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Class intended to open URLs in default web browser.
 */
public class WebHelper {

	private final Reporter reporter;
	private static WebHelper instance;

	/**
	 * Reporter getter.
	 *
	 * @return The reporter object.
	 */
	public Reporter getReporter() {
		return reporter;
	}

	/**
	 * Constructor.
	 */
	private WebHelper() {
		reporter = new Reporter(this);
	}

	/**
	 * Gets the singleton instance.
	 */
	public static synchronized WebHelper getInstance() {
		if (instance == null) {
			instance = new WebHelper();
		}
		return instance;
	}

	/**
	 * Opens the given URL in the default browser.
	 *
	 * @param event
	 *            The event this call is a result of.
	 * @param url
	 *            The URL to open.
	 */
	public void openUrl(ExecutionEvent event, String url) {
		reporter.resetStatus();

		// get the active workbench window
		IWorkbenchWindow window = null;
		try {
			// The checked variant throws when there is no active window. With no shell for a
			// dialog, the error is only reported.
			window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		} catch (Exception ex) {
			Debug.println(this, "openUrl", ex);
			reporter.reportError("Unable to get active workbench window");
			return;
		}

		MessageHelper messageHelper =
			new MessageHelper(window.getShell());

		// valid URL?
		if (StringUtils.isNullOrEmpty(url)) {
			Debug.println(this, "openUrl", "Given URL is empty string");
			reporter.reportError("Given URL is empty string");
			reporter.showErrorWarningMessage(messageHelper);
			return;
		}

		openUrl(messageHelper, url);
	}

	/**
	 * @see WebHelper#openUrl(ExecutionEvent, String)
	 */
	public void openUrl(MessageHelper messageHelper, String url) {
		// create URL
		URL urlHandle = null;
		try {
			urlHandle = new URL(url);
			Debug.println(this, "openUrl",
				String.format("Created URL for '%s'", url));
		} catch (MalformedURLException ex) {
			Debug.println(this, "openUrl", ex);
			reporter.reportError(
				String.format("Unable to get create URL from '%s'", url));
			reporter.showErrorWarningMessage(messageHelper);
			return;
		}

		// open URL
		IWebBrowser browser = null;
		try {
			browser =
				PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
			browser.openURL(urlHandle);
			reporter.reportStatus(String.format("Opened URL: %s", url));
		} catch (Exception ex) {
			Debug.println(this, "openUrl", ex);

			// A null browser means getExternalBrowser itself failed. Otherwise openURL failed, and
			// the browser class is named.
			if (browser != null) {
				reporter.reportError(
					"Error opening browser " + browser.getClass().getName());
			} else {
				reporter.reportError("Error opening browser");
			}
			reporter.showErrorWarningMessage(messageHelper);
		}
	}
}
