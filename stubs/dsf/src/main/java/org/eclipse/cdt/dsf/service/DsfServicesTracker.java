/*
 * Stand-in for CDT DSF's DsfServicesTracker: finds the services that a session registered.
 */
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

public class DsfServicesTracker {

	private final String sessionId;
	private volatile boolean disposed;

	/** The bundle context is not needed here: the session itself keeps its services. */
	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		this.sessionId = sessionId;
	}

	/** Null when the session has ended, has no service of that type, or the tracker is disposed. */
	public <V> V getService(Class<V> serviceClass) {
		DsfSession session = disposed ? null : DsfSession.getSession(sessionId);
		return session == null ? null : session.getService(serviceClass);
	}

	/** Lets go of the session: the services found before stay usable, the tracker finds no more. */
	public void dispose() {
		disposed = true;
	}
}
