/*
 * Base for response messages holding a Success flag and the RequestId copied from the request
 * being answered. A null request stores -1, which differs from the counter ids that
 * RequestMessageBase hands out, since those start at 1 and count up. verifyContents requires both
 * fields, and the getters fall back to 0 and false when a field is absent.
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public abstract class ResponseMessageBase extends MessageBase {
	public long getRequestId() {
		return getLong("RequestId", 0L);
	}
	private void setRequestId(long value) {
		setLong("RequestId", value);
	}
	
	public boolean isSuccess() {
		return getBool("Success", false);
	}
	protected void setSuccess(boolean value) {
		setBool("Success", value);
	}
	
	protected ResponseMessageBase(RequestMessageBase request, boolean isSuccess, String messageType) throws ParserConfigurationException {
		super(messageType);
		
		setSuccess(isSuccess);
		if (request == null)
			setRequestId(-1);
		else
			setRequestId(request.getRequestId());
	}
	
	@Override
	protected boolean verifyContents() {
		if (getLong("RequestId", null) == null)
			return false;
		
		if (getBool("Success", null) == null)
			return false;
		
		return true;
	}
}
