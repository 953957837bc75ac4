/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.utils.logging;

import java.util.logging.Logger;

/** The framework logger, on java.util.logging. */
public class DIFLogger {

	private static final Logger LOGGER = Logger.getLogger("DIF");

	public static Logger getLogger() {
		return LOGGER;
	}
}
