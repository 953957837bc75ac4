/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.controller.interfaces;

/** A session of the outside framework, kept beside the HTTP session. */
public interface IDIFSession {

	String getLanguage();

	void setLanguage(String language);

	Object getAttribute(String name);

	boolean hasTimedOut();

	boolean isMarkedForRemoval();
}
