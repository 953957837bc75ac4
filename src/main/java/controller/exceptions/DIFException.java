package controller.exceptions;

/**
 * A failure of the framework, with a numeric code.
 */
public class DIFException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed when the exception is built; there is no setter.
	 */
	private final int code;

	public DIFException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
