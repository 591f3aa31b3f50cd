/*
 * Base class that gives each business-logic subclass its own LogEx logger field.
 */
package www.comradesoftware.emaibao_library.bll;

import com.mivonix.utils.LogEx;

public class BLLBase {
	protected LogEx log = new LogEx();
}
