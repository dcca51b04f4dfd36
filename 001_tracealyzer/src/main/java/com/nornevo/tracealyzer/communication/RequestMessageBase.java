/*
 * Base for request messages that stamps each new instance with a RequestId from a process-wide
 * counter starting at 1, which ResponseMessageBase copies into its replies. verifyContents
 * requires that field.
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public abstract class RequestMessageBase extends MessageBase {
	private static volatile long nextRequestId = 1;
	/**
	 * Being synchronized makes the read and increment one step, so concurrent constructors never
	 * receive the same id.
	 */
	private synchronized static long getNextRequestId() {
		return nextRequestId++;
	}
	
	public long getRequestId() {
		return getLong("RequestId", 0L);
	}
	
	protected RequestMessageBase(String messageType) throws ParserConfigurationException { 
		super(messageType);
		setLong("RequestId", getNextRequestId());
	}
	
	@Override
	protected boolean verifyContents() {
		if (getLong("RequestId", null) == null)
			return false;
		
		return true;
	}
}
