/*
 * Stand-in for CDT DSF's IRunControl service: suspends and resumes an execution context,
 * announcing each change with a suspended or resumed event.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;

public interface IRunControl {

	interface IExecutionDMContext extends IDMContext {
	}

	interface ISuspendedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	interface IResumedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	boolean isSuspended(IExecutionDMContext context);

	void suspend(IExecutionDMContext context, RequestMonitor rm);

	void resume(IExecutionDMContext context, RequestMonitor rm);
}
