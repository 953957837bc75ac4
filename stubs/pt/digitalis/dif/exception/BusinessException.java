/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.exception;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.digitalis.dif.utils.logging.DIFLogger;
import pt.digitalis.log.LogLevel;

/** A business failure with the context it happened in, written to the framework log. */
public class BusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> context = new LinkedHashMap<String, Object>();

	public BusinessException(Throwable cause) {
		super(cause);
	}

	public BusinessException addToExceptionContext(String key, Object value) {
		context.put(key, value);
		return this;
	}

	public void log(LogLevel level) {
		String text = getMessage() + " " + context;
		if (level == LogLevel.ERROR || level == LogLevel.FATAL)
			DIFLogger.getLogger().severe(text);
		else if (level == LogLevel.WARN)
			DIFLogger.getLogger().warning(text);
		else
			DIFLogger.getLogger().info(text);
	}
}
