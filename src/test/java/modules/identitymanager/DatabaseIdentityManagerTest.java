/*
 * Checks the identity manager, reached through DIFModules, against the shared database. It covers
 * parent-group lookup on a cyclic chain, user lookup by id and by login, the refusal of a
 * duplicate login or of unknown credentials, and that cleaning a user's cache lets a changed
 * password take effect for new logins. Rows and users come from the DIFUserTest helpers, with ids
 * in the 94xx range and logins prefixed u4.
 */
package modules.identitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import model.transferobjects.IMUser;

import org.junit.Test;

import pt.digitalis.utils.ldap.exception.LDAPOperationException;

import tasks.DIFUser;
import tasks.DIFUserTest;
import tasks.cache.DIFUserCache;
import tasks.modules.DIFModules;

public class DatabaseIdentityManagerTest {

	@Test
	public void parentGroupsStopOnCycle() throws Exception {
		// The last column is the parent, so 9410→9411→9412→9410 is a cycle: getParentGroups from
		// 9410 must list 9411 and 9412 once each and then stop rather than loop back to the start.
		DIFUserTest.sql("INSERT INTO dif_group VALUES (9410, 'u4a', NULL, 9411), (9411, 'u4b', NULL, 9412), (9412, 'u4c', NULL, 9410)");
		assertEquals(Arrays.asList((short) 9411, (short) 9412), DIFModules.identityManager().group().getParentGroups((short) 9410));
		assertEquals(Arrays.asList((short) 1), DIFModules.identityManager().group().getParentGroups((short) 2));
	}

	@Test
	public void usersAndDuplicateLogin() throws Exception {
		IMUser user = DIFUserTest.newUser("u4im");
		assertEquals("u4im", DIFModules.identityManager().user().getById(user.getUserId()).getLoginName());
		assertNull(DIFModules.identityManager().user().getByLoginname("u4absent"));
		try {
			// A second user with the same login must fail with LDAPOperationException; any other
			// outcome reaches fail().
			DIFUserTest.newUser("u4im");
			fail();
		} catch (LDAPOperationException e) {
		}
		try {
			DIFModules.identityManager().user().getByLoginnameAndPassword("u4absent", "pw");
			fail();
		} catch (LDAPOperationException e) {
		}
	}

	@Test
	public void cleanUserCacheDropsLoginEntries() throws Exception {
		IMUser user = DIFUserTest.newUser("u4cache");
		assertTrue(new DIFUser("u4cache", "pw", null).isUserLogged());
		// The first login succeeded with "pw"; the cache is cleaned after updatePassword so that
		// the next two logins are checked against the new password, refusing the old one and
		// accepting "new".
		DIFModules.identityManager().user().updatePassword(user.getUserId(), "new");
		new DIFUserCache(user.getUserId()).cleanUserCache();
		assertFalse(new DIFUser("u4cache", "pw", null).isUserLogged());
		assertTrue(new DIFUser("u4cache", "new", null).isUserLogged());
	}
}
