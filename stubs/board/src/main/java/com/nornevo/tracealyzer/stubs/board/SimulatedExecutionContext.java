/*
 * Part of the simulated board stand-in: the one execution context of a simulated board,
 * adaptable to the board's memory retrieval.
 */
package com.nornevo.tracealyzer.stubs.board;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

public final class SimulatedExecutionContext implements IExecutionDMContext {

	private final String sessionId;
	private final SimulatedMemoryRetrieval memory;

	SimulatedExecutionContext(String sessionId, SimulatedMemoryRetrieval memory) {
		this.sessionId = sessionId;
		this.memory = memory;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	/** The memory retrieval for IMemoryBlockRetrieval and IMemoryBlockRetrievalExtension, else null. */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(memory) && adapter != Object.class ? adapter.cast(memory) : null;
	}

	@Override
	public String toString() {
		return "Simulated board execution context of session " + sessionId;
	}
}
