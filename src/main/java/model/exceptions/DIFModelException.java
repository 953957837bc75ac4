package model.exceptions;

/**
 * A failure of the data model.
 */
public class DIFModelException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause may be null, as when a configuration or stage is missing.
	 */
	public DIFModelException(String message, Throwable cause) {
		super(message, cause);
	}
}
