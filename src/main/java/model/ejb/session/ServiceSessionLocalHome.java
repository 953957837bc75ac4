/*
 * Factory whose one create method yields a ServiceSessionLocal; a constructor reference can
 * implement it.
 */
package model.ejb.session;

import javax.ejb.CreateException;

public interface ServiceSessionLocalHome {

	ServiceSessionLocal create() throws CreateException;
}
