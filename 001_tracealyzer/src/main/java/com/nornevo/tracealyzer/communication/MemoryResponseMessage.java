/*
 * Reply carrying a byte array under Data, stored through setByteArray. Every constructor routes
 * through the three-argument one, so Data is always set.
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public final class MemoryResponseMessage extends ResponseMessageBase {

    private void setData(final byte[] value) {
	setByteArray("Data", value);
    }

    MemoryResponseMessage() throws ParserConfigurationException {
	this(null, false, null);
    }

    public MemoryResponseMessage(final MemoryRequestMessage request, final boolean success) throws ParserConfigurationException {
	this(request, success, null);
    }

    public MemoryResponseMessage(final MemoryRequestMessage request, final boolean success, byte[] data) throws ParserConfigurationException {
	super(request, success, MESSAGE_TYPE_MEMORY_RESPONSE);

	// Null data becomes an empty array, so a Data entry is still written, including by the
	// no-argument constructor used when unmarshalling.
	if (data == null) {
	    data = new byte[0];
	}

	setData(data);
    }

    @Override
    protected boolean verifyContents() {
	if (!super.verifyContents()) return false;
	if (getByteArray("Data", null) == null) return false;
	return true;
    }
}
