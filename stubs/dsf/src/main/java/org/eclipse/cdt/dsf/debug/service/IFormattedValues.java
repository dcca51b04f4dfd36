/*
 * Stand-in for CDT DSF's IFormattedValues: the value of a context rendered in a named format.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface IFormattedValues {

	String DECIMAL_FORMAT = "DECIMAL.Format";

	/** A context together with the id of the format to render it in. */
	final class FormattedValueDMContext {
		private final IDMContext parent;
		private final String formatId;

		public FormattedValueDMContext(IDMContext parent, String formatId) {
			this.parent = parent;
			this.formatId = formatId;
		}

		public IDMContext getParent() {
			return parent;
		}

		public String getFormatID() {
			return formatId;
		}
	}

	/** The rendered value. */
	final class FormattedValueDMData {
		private final String value;

		public FormattedValueDMData(String value) {
			this.value = value;
		}

		public String getFormattedValue() {
			return value;
		}
	}

	FormattedValueDMContext getFormattedValueContext(IDMContext context, String formatId);

	void getFormattedExpressionValue(FormattedValueDMContext context, DataRequestMonitor<FormattedValueDMData> rm);
}
