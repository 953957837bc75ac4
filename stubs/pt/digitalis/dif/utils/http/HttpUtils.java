/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.utils.http;

import javax.servlet.http.HttpSession;

/** HTTP helpers of the framework. */
public class HttpUtils {

	/** The framework session id of an HTTP session: its own id. */
	public static String buildSessionId(HttpSession session) {
		return session.getId();
	}
}
