/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.identity.ldap.util;

import pt.digitalis.utils.ldap.exception.LDAPOperationException;

/** Turns a directory error into a message for the user. */
public class LDAPExceptionTranslator {

	/** The message of a directory error found in the exception's causes, else null. */
	public static String translateErrorMessage(Exception exception, String language) {
		for (Throwable t = exception; t != null; t = t.getCause()) {
			if (t instanceof LDAPOperationException)
				return t.getMessage();
		}
		return null;
	}
}
