/*
 * Stand-in for CDT DSF's IDMContext: a data-model context of a session, adaptable to the
 * platform's debug interfaces.
 */
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

public interface IDMContext extends IAdaptable {
	String getSessionId();
}
