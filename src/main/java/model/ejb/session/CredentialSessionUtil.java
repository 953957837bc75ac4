/*
 * Hands out a home creating a fresh CredentialSessionBean per call.
 */
package model.ejb.session;

import javax.naming.NamingException;

public class CredentialSessionUtil {

	public static CredentialSessionLocalHome getLocalHome() throws NamingException {
		return CredentialSessionBean::new;
	}
}
