/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.controller.interfaces;

/** The session members reserved for the framework itself. */
public interface IPrivateDIFSession extends IDIFSession {

	void forceKeepAlive();
}
