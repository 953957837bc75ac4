/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.controller.security.managers;

import java.util.HashMap;
import java.util.Map;

import pt.digitalis.dif.controller.interfaces.IDIFSession;
import pt.digitalis.dif.controller.interfaces.IPrivateDIFSession;

/** In-memory session manager: sessions time out after a period without keep-alive. */
public class SessionManagerImpl implements ISessionManager {

	/** Milliseconds a session lives without being kept alive. */
	public static long timeout = 30 * 60 * 1000L;

	private final Map<String, IDIFSession> sessions = new HashMap<String, IDIFSession>();

	public synchronized IDIFSession createSession(String sessionId) {
		IDIFSession session = sessions.get(sessionId);
		if (session == null) {
			session = new Session();
			sessions.put(sessionId, session);
		}
		return session;
	}

	public synchronized IDIFSession getSession(String sessionId) {
		return sessions.get(sessionId);
	}

	private static class Session implements IPrivateDIFSession {

		private final Map<String, Object> attributes = new HashMap<String, Object>();
		private String language;
		private long lastAccess = System.currentTimeMillis();

		public void forceKeepAlive() {
			lastAccess = System.currentTimeMillis();
		}

		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		public String getLanguage() {
			return language;
		}

		public boolean hasTimedOut() {
			return System.currentTimeMillis() - lastAccess > timeout;
		}

		public boolean isMarkedForRemoval() {
			return false;
		}

		public void setLanguage(String language) {
			this.language = language;
		}
	}
}
