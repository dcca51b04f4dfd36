/*
 * Stand-in for CDT DSF's DataRequestMonitor: a RequestMonitor that carries the result.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class DataRequestMonitor<V> extends RequestMonitor {

	private volatile V data;

	public DataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public void setData(V data) {
		this.data = data;
	}

	public V getData() {
		return data;
	}
}
