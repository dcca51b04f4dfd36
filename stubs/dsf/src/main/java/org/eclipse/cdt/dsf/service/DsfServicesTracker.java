/*
 * Stand-in for CDT DSF's DsfServicesTracker: finds the services that a session registered.
 */
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

public class DsfServicesTracker {

	private final String sessionId;

	/** The bundle context is not needed here: the session itself keeps its services. */
	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		this.sessionId = sessionId;
	}

	/** Null when the session has ended or has no service of that type. */
	public <V> V getService(Class<V> serviceClass) {
		DsfSession session = DsfSession.getSession(sessionId);
		return session == null ? null : session.getService(serviceClass);
	}
}
