package modules.cache;

/**
 * A cache miss or failure.
 */
public class DIFCacheException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Also thrown for a plain miss, not only for failures.
	 */
	public DIFCacheException(String message) {
		super(message);
	}
}
