/*
 * Supplies a home whose create builds a new ProgramApplicationSessionBean each time.
 */
package model.ejb.session;

import javax.naming.NamingException;

public class ProgramApplicationSessionUtil {

	public static ProgramApplicationSessionLocalHome getLocalHome() throws NamingException {
		return ProgramApplicationSessionBean::new;
	}
}
