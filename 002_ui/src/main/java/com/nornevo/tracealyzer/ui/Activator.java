/*
 * Plugin lifecycle hook. On start it records itself as the shared instance, hands this plugin's
 * preference store to the Preferences singleton, and starts the Connection, all before the
 * superclass start. On stop it stops the Connection and clears the instance before the superclass
 * stop.
 */
package com.nornevo.tracealyzer.ui;

import com.nornevo.tracealyzer.communication.Connection;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.util.Debug;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.nornevo.tracealyzer.ui";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		Debug.println(this, "start", "Called");
		Activator.plugin = this;
		// Binds the singleton to this plugin's store; the handlers later fetch it with the
		// no-argument getInstance.
		Preferences.getInstance(getPreferenceStore());
		Connection connection = Connection.getInstance();
		connection.start();
		super.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		Debug.println(this, "stop", "Called");
		Connection connection = Connection.getInstance();
		connection.stop();
		Activator.plugin = null;
		super.stop(context);
	}

	/**
	 * Returns null before start has run and after stop has cleared the field.
	 */
	public static Activator getCurrent() {
		return Activator.plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
