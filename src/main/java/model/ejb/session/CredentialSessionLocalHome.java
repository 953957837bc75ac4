/*
 * Factory interface whose create returns a new credential session.
 */
package model.ejb.session;

import javax.ejb.CreateException;

public interface CredentialSessionLocalHome {

	CredentialSessionLocal create() throws CreateException;
}
