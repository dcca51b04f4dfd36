/*
 * Response to a trace file request carrying a Filename field, which every constructor sets to a
 * non-null string so verifyContents finds it. The filename constructor derives Success from the
 * name: null or empty gives false, and anything else gives true. The other two constructors store
 * an empty filename with the given or false success flag.
 */
package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.util.StringUtils;

import javax.xml.parsers.ParserConfigurationException;

public final class TraceFileResponseMessage extends ResponseMessageBase {
	private void setFilename(String value) {
		setString("Filename", value);
	}
	
	public TraceFileResponseMessage() throws ParserConfigurationException { 
		this(null, false);
	}

	public TraceFileResponseMessage(TraceFileRequestMessage request, boolean isSuccess) throws ParserConfigurationException { 
		super(request, isSuccess, MESSAGE_TYPE_TRACE_FILE_RESPONSE);
		setFilename("");
	}
	
	public TraceFileResponseMessage(TraceFileRequestMessage request, String filename) throws ParserConfigurationException { 
		// Success is computed before the null name is replaced; e.g. null gives Success false and
		// stores "".
		super(request, !StringUtils.isNullOrEmpty(filename), MESSAGE_TYPE_TRACE_FILE_RESPONSE);
		if (filename == null)
			filename = "";
		setFilename(filename);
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
