package controller.exceptions;

/**
 * A failure of a business task.
 */
public class TaskException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is unchecked, so tasks can throw it without declaring it.
	 */
	public TaskException(String message) {
		super(message);
	}

	public TaskException(String message, Throwable cause) {
		super(message, cause);
	}
}
