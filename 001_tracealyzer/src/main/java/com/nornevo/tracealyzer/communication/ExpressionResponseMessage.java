/*
 * Reply to an expression request, built through two factory methods that always store a Value
 * entry. Storing that entry lets verifyContents accept the message after unmarshalling. The
 * package-private no-argument constructor is the one MessageBase.unmarshalMessage uses.
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public final class ExpressionResponseMessage extends ResponseMessageBase {
    ExpressionResponseMessage() throws ParserConfigurationException {
	this(null, false);
    }

    private ExpressionResponseMessage(ExpressionRequestMessage request, boolean isSuccess) throws ParserConfigurationException {
	super(request, isSuccess, MESSAGE_TYPE_EXPRESSION_RESPONSE);
    }

    public static ExpressionResponseMessage createFailureMessage(ExpressionRequestMessage request) throws ParserConfigurationException {
	// An empty Value is stored, so the failure reply passes verification as well.
	ExpressionResponseMessage message = new ExpressionResponseMessage(request, false);
	message.setString("Value", "");
	return message;
    }

    public static ExpressionResponseMessage createSuccessMessage(ExpressionRequestMessage request, String value) throws ParserConfigurationException {
	// Null is refused here because verifyContents rejects a reply without Value; use
	// createFailureMessage for a reply that has no result.
	if (value == null) throw new IllegalArgumentException("value cannot be null");

	ExpressionResponseMessage message = new ExpressionResponseMessage(request, true);
	message.setString("Value", value);
	return message;
    }
    
    @Override
    protected boolean verifyContents() {
	if (!super.verifyContents()) return false;
	if (getString("Value", null) == null) return false;
	return true;
    }
}
