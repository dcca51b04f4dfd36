/*
 * Request carrying a bracketed capability string. It is valid whenever a Capabilities value
 * exists, even an empty one. splitCapabilities decodes it through CapabilityUtils.
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public final class InformationRequestMessage extends RequestMessageBase {
    public String getCapabilities() {
	return getString("Capabilities", "");
    }

    InformationRequestMessage() throws ParserConfigurationException {
	super(MESSAGE_TYPE_INFO_REQUEST);
    }

    public String[] splitCapabilities() {
	return CapabilityUtils.splitCapabilities(getCapabilities());
    }

    @Override
    protected boolean verifyContents() {
	if (!super.verifyContents()) return false;

	if (getString("Capabilities", null) == null) return false;

	return true;
    }
}
