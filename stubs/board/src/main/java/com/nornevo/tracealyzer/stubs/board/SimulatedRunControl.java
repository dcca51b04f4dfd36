/*
 * Part of the simulated board stand-in: suspends and resumes a simulated board, announcing each
 * change with a suspended or resumed event in the board's session.
 */
package com.nornevo.tracealyzer.stubs.board;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;

/**
 * Keeps one suspended flag for the board's single execution context. A change takes effect at once
 * and dispatches its event. Any other context, or a repeated suspend or resume, ends in an error
 * status.
 */
public final class SimulatedRunControl implements IRunControl {

	private final SimulatedBoard board;
	private boolean suspended;

	SimulatedRunControl(SimulatedBoard board) {
		this.board = board;
	}

	@Override
	public synchronized boolean isSuspended(IExecutionDMContext context) {
		return suspended && context == board.getExecutionContext();
	}

	@Override
	public void suspend(IExecutionDMContext context, RequestMonitor rm) {
		change(context, true, rm);
	}

	@Override
	public void resume(IExecutionDMContext context, RequestMonitor rm) {
		change(context, false, rm);
	}

	/** Dispatches the event before completing the monitor, so listeners see it first. */
	private void change(IExecutionDMContext context, boolean suspend, RequestMonitor rm) {
		synchronized (this) {
			if (context != board.getExecutionContext()) {
				rm.setStatus(SimulatedBoard.error("Not the simulated board's execution context: " + context));
			} else if (suspended == suspend) {
				rm.setStatus(SimulatedBoard.error(suspend ? "The board is already suspended" : "The board is already running"));
			} else {
				suspended = suspend;
				board.getSession().dispatchEvent(suspend ? new SuspendedEvent(context) : new ResumedEvent(context));
			}
		}
		rm.done();
	}

	private abstract static class Event {
		private final IExecutionDMContext context;

		Event(IExecutionDMContext context) {
			this.context = context;
		}

		public IExecutionDMContext getDMContext() {
			return context;
		}
	}

	static final class SuspendedEvent extends Event implements ISuspendedDMEvent {
		SuspendedEvent(IExecutionDMContext context) {
			super(context);
		}
	}

	static final class ResumedEvent extends Event implements IResumedDMEvent {
		ResumedEvent(IExecutionDMContext context) {
			super(context);
		}
	}
}
