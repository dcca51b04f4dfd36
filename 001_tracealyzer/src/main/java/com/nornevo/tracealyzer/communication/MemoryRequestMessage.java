/*
 * Request naming an address and a size. Unmarshalling accepts it only when Address exists and Size
 * parses as an integer. The getters fall back to "" and 0.
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public final class MemoryRequestMessage extends RequestMessageBase {
    public String getAddress() {
	return getString("Address", "");
    }

    public int getSize() {
	return getInt("Size", 0);
    }

    MemoryRequestMessage() throws ParserConfigurationException {
	super(MESSAGE_TYPE_MEMORY_REQUEST);
    }

    @Override
    protected boolean verifyContents() {
	if (!super.verifyContents()) return false;

	if (getString("Address", null) == null) return false;
	// A null default makes getInt return null both when Size is missing and when it is not
	// numeric. Either case therefore fails verification.
	if (getInt("Size", null) == null) return false;
	
	return true;
    }
}
