/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.controller.http;

import javax.servlet.http.HttpServletRequest;

/** The client browser of a request, as told by its User-Agent header. */
public class WebBrowserInfo {

	private final String userAgent;

	public WebBrowserInfo(HttpServletRequest request) {
		this.userAgent = request.getHeader("User-Agent");
	}

	public String getUserAgent() {
		return userAgent;
	}
}
