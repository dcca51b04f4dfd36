/*
 * Ping or pong message holding two boolean fields, IsPing and IsPong, which the factory methods
 * set to opposite values. The constructor is package-private, so code outside the package gets
 * instances from createPingMessage or createPongMessage. verifyContents accepts a message only
 * when both fields are present.
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public final class PingMessage extends MessageBase {
	public boolean isPing() {
		return getBool("IsPing", false);
	}
	private void setPing(final boolean value) {
		setBool("IsPing", value);
	}
	
	public boolean isPong() {
		return getBool("IsPong", false);
	}
	private void setPong(final boolean value) {
		setBool("IsPong", value);
	}
	
	PingMessage() throws ParserConfigurationException {
		super(MESSAGE_TYPE_PING);
	}
	
	public static PingMessage createPingMessage() throws ParserConfigurationException {
		PingMessage msg = new PingMessage();
		msg.setPing(true);
		msg.setPong(false);
		return msg;
	}
	
	public static PingMessage createPongMessage() throws ParserConfigurationException {
		PingMessage msg = new PingMessage();
		msg.setPing(false);
		msg.setPong(true);
		return msg;
	}

	@Override
	protected boolean verifyContents() {
		if (getBool("IsPing", null) == null)
			return false;
		
		if (getBool("IsPong", null) == null)
			return false;
		
		return true;
	}
}
