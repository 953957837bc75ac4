package modules.userpreferences;

/**
 * A failure to read the preferences of a user.
 */
public class UserPreferencesException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the underlying failure as its cause.
	 */
	public UserPreferencesException(Throwable cause) {
		super(cause);
	}
}
