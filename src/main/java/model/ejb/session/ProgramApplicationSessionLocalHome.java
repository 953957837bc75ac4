/*
 * Factory interface whose create yields a program application session.
 */
package model.ejb.session;

import javax.ejb.CreateException;

public interface ProgramApplicationSessionLocalHome {

	ProgramApplicationSessionLocal create() throws CreateException;
}
