/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.log;

/** Log levels of the framework. */
public enum LogLevel {
	TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
