/*
 * Request carrying an expression string. Unmarshalling accepts it only when an Expression value is
 * present, while getExpression falls back to "".
 */
package com.nornevo.tracealyzer.communication;

import javax.xml.parsers.ParserConfigurationException;

public final class ExpressionRequestMessage extends RequestMessageBase {
    public String getExpression() {
	return getString("Expression", "");
    }

    ExpressionRequestMessage() throws ParserConfigurationException {
	super(MESSAGE_TYPE_EXPRESSION_REQUEST);
    }

    @Override
    protected boolean verifyContents() {
	if (!super.verifyContents()) return false;
	if (getString("Expression", null) == null) return false;
	return true;
    }
}
