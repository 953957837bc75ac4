/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.controller.security.managers;

import pt.digitalis.dif.controller.interfaces.IDIFSession;

/** Registry of the framework sessions by session id. */
public interface ISessionManager {

	/** Returns the session with this id, created when there is none. */
	IDIFSession createSession(String sessionId);

	/** Returns the session with this id, or null. */
	IDIFSession getSession(String sessionId);
}
