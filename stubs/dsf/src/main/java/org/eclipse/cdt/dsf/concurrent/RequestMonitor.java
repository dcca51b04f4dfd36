/*
 * Stand-in for CDT DSF's RequestMonitor: the service sets a status and calls done(); the
 * monitor then runs handleSuccess or handleError on its executor.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {

	private final Executor executor;
	private final RequestMonitor parent;
	private volatile IStatus status = Status.OK_STATUS;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		this.executor = executor;
		this.parent = parentRequestMonitor;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}

	public IStatus getStatus() {
		return status;
	}

	public boolean isSuccess() {
		return status.isOK();
	}

	/** Completes the request on the executor. */
	public void done() {
		executor.execute(() -> {
			if (isSuccess()) {
				handleSuccess();
			} else {
				handleError();
			}
		});
	}

	/** By default completes the parent monitor, if any. */
	protected void handleSuccess() {
		if (parent != null) {
			parent.done();
		}
	}

	/** By default hands the error to the parent monitor, if any. */
	protected void handleError() {
		if (parent != null) {
			parent.setStatus(status);
			parent.done();
		}
	}
}
