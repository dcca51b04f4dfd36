/*
 * Stand-in for CDT DSF's IExpressions service: evaluates expressions in a context, giving
 * their type, their address and size, and (through IFormattedValues) their formatted value.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface IExpressions extends IFormattedValues {

	interface IExpressionDMContext extends IDMContext {
		String getExpression();
	}

	interface IExpressionDMData {
		enum BasicType {
			basic, pointer, composite
		}

		BasicType getBasicType();

		String getTypeId();

		String getTypeName();
	}

	interface IExpressionDMAddress {
		IAddress getAddress();

		int getSize();
	}

	IExpressionDMContext createExpression(IDMContext context, String expression);

	void getExpressionData(IExpressionDMContext context, DataRequestMonitor<IExpressionDMData> rm);

	void getExpressionAddressData(IExpressionDMContext context, DataRequestMonitor<IExpressionDMAddress> rm);
}
