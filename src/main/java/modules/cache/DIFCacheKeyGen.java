/*
 * The one or two letter prefixes keep the key kinds apart; user 7 gives U:7, G:7 and D:7.
 */
package modules.cache;

/**
 * The cache keys of a user's entries.
 */
public class DIFCacheKeyGen {

	public static String genDetailKey(Long userId) {
		return "D:" + userId;
	}

	public static String genGroupKey(Long userId) {
		return "G:" + userId;
	}

	public static String genUserKey(Long userId) {
		return "U:" + userId;
	}

	/**
	 * For example, login ann with password x gives L:ann:x.
	 */
	public static String genUserKey(String login, String password) {
		return "L:" + login + ":" + password;
	}
}
