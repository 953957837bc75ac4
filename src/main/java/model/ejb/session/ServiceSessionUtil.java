/*
 * Gives a home whose create builds a new ServiceSessionBean on each call.
 */
package model.ejb.session;

import javax.naming.NamingException;

public class ServiceSessionUtil {

	public static ServiceSessionLocalHome getLocalHome() throws NamingException {
		return ServiceSessionBean::new;
	}
}
