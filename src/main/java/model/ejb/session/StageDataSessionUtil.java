/*
 * Gives a home whose create builds a new StageDataSessionBean on each call.
 */
package model.ejb.session;

import javax.naming.NamingException;

public class StageDataSessionUtil {

	public static StageDataSessionLocalHome getLocalHome() throws NamingException {
		return StageDataSessionBean::new;
	}
}
