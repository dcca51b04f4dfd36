/*
 * Request naming a trace file in a Filename field. verifyContents adds that field to the RequestId
 * check from RequestMessageBase, while getFilename returns an empty string when the field is
 * absent.
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public final class TraceFileRequestMessage extends RequestMessageBase {
	public String getFilename() {
		return getString("Filename", "");
	}
	
	TraceFileRequestMessage() throws ParserConfigurationException { 
		super(MESSAGE_TYPE_TRACE_FILE_REQUEST);
	}
	
	@Override
	protected boolean verifyContents() {
		if (!super.verifyContents())
			return false;
		
		if (getString("Filename", null) == null)
			return false;
		
		return true;
	}
}
