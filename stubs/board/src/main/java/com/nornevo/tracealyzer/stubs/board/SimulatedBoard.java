/*
 * Part of the simulated board stand-in: a simulated debug session on a simulated target. It
 * starts a DSF session, registers the board's run control and expression services in it and
 * announces the running board, so the plug-in finds it as it would a GDB launch on a real
 * board. Needs neither the workbench nor OSGi, so tests can use it as a fixture.
 */
package com.nornevo.tracealyzer.stubs.board;

import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class SimulatedBoard {

	/** The owner id of the board's sessions, also the plug-in id of its statuses. */
	public static final String OWNER_ID = "com.nornevo.tracealyzer.stubs.board";

	private static SimulatedBoard current;

	private final TargetDescription target;
	private final DsfSession session;
	private final SimulatedExecutionContext context;
	private final SimulatedRunControl runControl;

	private SimulatedBoard(TargetDescription target) {
		this.target = target;
		this.session = DsfSession.startSession(OWNER_ID);
		this.context = new SimulatedExecutionContext(session.getId(), new SimulatedMemoryRetrieval(target));
		this.runControl = new SimulatedRunControl(this);
		session.registerService(IRunControl.class, runControl);
		session.registerService(IExpressions.class, new SimulatedExpressions(this));
	}

	/**
	 * Ends the current board's session, if any, then starts a new session with a running board
	 * and dispatches its resumed event. Session-started listeners receive that event; a listener
	 * added to the session later may miss it (see {@link #announceState()}).
	 */
	public static synchronized SimulatedBoard start(TargetDescription target) {
		stop();
		current = new SimulatedBoard(target);
		current.announceState();
		return current;
	}

	/**
	 * Dispatches a suspended or resumed event for the board's present state, so that listeners
	 * added to the session after its start, such as a context manager created later, learn the
	 * execution context.
	 */
	public void announceState() {
		session.dispatchEvent(isSuspended() ? new SimulatedRunControl.SuspendedEvent(context)
				: new SimulatedRunControl.ResumedEvent(context));
	}

	/** Ends the current board's session, if any. */
	public static synchronized void stop() {
		if (current != null) {
			DsfSession.endSession(current.session);
			current = null;
		}
	}

	/** The board started last, or null when none runs. */
	public static synchronized SimulatedBoard getCurrent() {
		return current;
	}

	public DsfSession getSession() {
		return session;
	}

	public TargetDescription getTarget() {
		return target;
	}

	public SimulatedExecutionContext getExecutionContext() {
		return context;
	}

	public boolean isSuspended() {
		return runControl.isSuspended(context);
	}

	static IStatus error(String message) {
		return new Status(IStatus.ERROR, OWNER_ID, message);
	}
}
