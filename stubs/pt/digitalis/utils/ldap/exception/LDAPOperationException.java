/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.utils.ldap.exception;

/** A failed directory (identity manager) operation. */
public class LDAPOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LDAPOperationException(String message) {
		super(message);
	}

	public LDAPOperationException(Throwable cause) {
		super(cause);
	}
}
