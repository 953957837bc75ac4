/*
 * Factory whose one create method yields a StageDataSessionLocal; a constructor reference can
 * implement it.
 */
package model.ejb.session;

import javax.ejb.CreateException;

public interface StageDataSessionLocalHome {

	StageDataSessionLocal create() throws CreateException;
}
