/*
 * Message with no values of its own. Verification always passes, so only its type carries meaning.
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public final class FocusMessage extends MessageBase {

    public FocusMessage() throws ParserConfigurationException {
	super(MESSAGE_TYPE_FOCUS);
    }

    @Override
    protected boolean verifyContents() {
	return true;
    }

}
