/*
 * Reply carrying Information, Version, Details and the agreed capability list. The list is the
 * intersection of the request's capabilities with ALL_CAPABILITIES. The no-argument constructor
 * passes empty strings, and those mark the reply as unsuccessful.
 */
package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.util.StringUtils;

import javax.xml.parsers.ParserConfigurationException;

public final class InformationResponseMessage extends ResponseMessageBase {

    private void setCapabilities(final String value) {
	setString("Capabilities", value);
    }

    public InformationResponseMessage() throws ParserConfigurationException {
	this(null, "", "", "");
    }

    public InformationResponseMessage(final InformationRequestMessage request, final String baseInfo, final String version, final String details) throws ParserConfigurationException {
	super(request, true, MESSAGE_TYPE_INFO_RESPONSE);

	if (baseInfo == null || version == null || details == null)
	    throw new IllegalArgumentException();

	// Success is withdrawn only when all three strings are empty; one non-empty field keeps it
	// true.
	if ((StringUtils.isNullOrEmpty(baseInfo) && StringUtils.isNullOrEmpty(version) && StringUtils.isNullOrEmpty(details)))
	    setSuccess(false);

	// Capabilities is stored as "" first, so that a reply built without a request still passes
	// verifyContents.
	setCapabilities("");
	setString("Information", baseInfo);
	setString("Version", version);
	setString("Details", details);

	if (request != null) {
	    // Example: a request holding "[Memory;Bogus]" splits to {Memory, Bogus}, and the merge
	    // keeps only Memory, the one known capability.
	    final String result = CapabilityUtils.mergeCapabilities(request.splitCapabilities(), CapabilityUtils.ALL_CAPABILITIES);
	    setCapabilities(result);
	}
    }

    @Override
    protected boolean verifyContents() {
	if (!super.verifyContents()) return false;

	if (getString("Information", null) == null) return false;
	if (getString("Version", null) == null) return false;
	if (getString("Details", null) == null) return false;
	if (getString("Capabilities", null) == null) return false;

	return true;
    }
}
