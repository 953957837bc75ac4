package tasks.modules;

import javax.servlet.http.HttpSession;

import modules.identitymanager.DatabaseIdentityManager;
import modules.identitymanager.interfaces.IdentityManagerModule;

import tasks.BaseDIFContext;
import tasks.DIFSessionKeys;

/**
 * The modules of the framework: the identity manager and the authentication.
 */
public class DIFModules {

	/**
	 * Created once when the class loads. Every request and thread shares these instances.
	 */
	private static final AuthenticationModule authenticationModule = new AuthenticationModule();

	private static final IdentityManagerModule identityManager = new DatabaseIdentityManager();

	/**
	 * @return the authentication module
	 */
	public static AuthenticationModule authenticationModule() {
		return authenticationModule;
	}

	/**
	 * @return the identity manager (the database one, shared)
	 */
	public static IdentityManagerModule identityManager() {
		return identityManager;
	}

	/**
	 * The authentication module: gives its service.
	 */
	public static class AuthenticationModule {

		private final AuthenticationService service = new AuthenticationService();

		public AuthenticationService getAuthenticationService() {
			return service;
		}
	}

	/**
	 * The authentication service: single sign-on mode and the user name of a session.
	 */
	public static class AuthenticationService {

		/**
		 * @param session the HTTP session
		 * @return the login kept in the session, or null
		 */
		public String getUserName(HttpSession session) {
			// Same session key that DIFRequest.getUserName reads.
			return (String) session.getAttribute(DIFSessionKeys.USER_NAME_PARAM.getKey());
		}

		/**
		 * @return true when setting authentication.sso is true
		 */
		public boolean isSingleSignOn() {
			// Parsing is case-insensitive. An absent setting or any value other than "true" gives
			// false.
			return Boolean.parseBoolean(BaseDIFContext.getDIFConfiguration().getProperty("authentication.sso"));
		}
	}
}
