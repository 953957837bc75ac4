/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.startup;

import pt.digitalis.log.LogLevel;

/** Start-up settings of the framework. */
public class DIFStartupConfiguration {

	/** The log level: system property dif.logLevel, default INFO. */
	public static LogLevel getLogLevel() {
		return LogLevel.valueOf(System.getProperty("dif.logLevel", "INFO"));
	}
}
