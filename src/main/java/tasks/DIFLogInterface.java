package tasks;

/**
 * The log entry of a request.
 */
public interface DIFLogInterface {

	/**
	 * In DIFLog, the generated key of the dif_log row, or null.
	 */
	String getLogId();
}
