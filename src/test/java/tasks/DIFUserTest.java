/*
 * Tests DIFUser login, groups, details, reload and permission checks against the database, and
 * supplies the sql and newUser helpers that the identity manager test also uses. Users are made
 * through the identity manager with password "pw", while groups, credentials, preferences and
 * direct updates are written with raw SQL. A DIFUser is built from login, password and a list of
 * temporary group names, and each test checks what that instance sees, including rows added after
 * it was built.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import model.Database;
import model.transferobjects.IMUser;

import org.junit.Test;

import tasks.modules.DIFModules;

public class DIFUserTest {

	/**
	 * Runs one statement on a new connection, binding params to positions 1, 2, … in order;
	 * try-with-resources closes both even when execution fails. It suits INSERT and UPDATE only,
	 * since executeUpdate throws on a statement that returns a result set.
	 */
	public static void sql(String sql, Object... params) throws Exception {
		try (Connection con = Database.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		}
	}

	/** A new user with password "pw" in the given groups. */
	public static IMUser newUser(String login, int... groups) throws Exception {
		IMUser user = new IMUser();
		user.setLoginName(login);
		// create returns the stored user, whose id the group links and callers need, so it
		// replaces the local object.
		user = DIFModules.identityManager().user().create(user, "pw");
		for (int group : groups)
			DIFModules.identityManager().user().addGroup((short) group, user.getUserId());
		return user;
	}

	@Test
	public void login() throws Exception {
		newUser("u4login");
		assertTrue(new DIFUser("u4login", "pw", null).isUserLogged());
		assertFalse(new DIFUser("u4login", "bad", null).isUserLogged());
		// An empty password is refused just as a wrong one is.
		assertFalse(new DIFUser("u4login", "", null).isUserLogged());
		// an unknown login is not cached as such: the user logs in once created
		assertFalse(new DIFUser("u4late", null).isUserLogged());
		newUser("u4late");
		assertTrue(new DIFUser("u4late", null).isUserLogged());
	}

	@Test
	public void groups() throws Exception {
		// 9402 has 9401 as parent, 9403 is its own parent, and 9404 has none and no members.
		sql("INSERT INTO dif_group VALUES (9401, 'u4root', NULL, NULL), (9402, 'u4child', NULL, 9401), (9403, 'u4self', NULL, 9403), (9404, 'u4temp', NULL, NULL)");
		newUser("u4groups", 9402, 9403);
		// The temporary group is named "U4TEMP" while its row holds 'u4temp'. The expected ids are
		// 9401 through the parent of 9402, 9402 and 9403 directly, and 9404 as temporary group,
		// with 9403 listed once despite being its own parent.
		DIFUser difUser = new DIFUser("u4groups", "pw", Arrays.asList("U4TEMP"));
		assertEquals(Arrays.asList((short) 9401, (short) 9402, (short) 9403, (short) 9404),
				difUser.getGroups().stream().sorted().toList());
		assertTrue(difUser.hasGroup((short) 9404));
		// temporary groups, and what they grant, stay with their instance
		sql("INSERT INTO group_credential VALUES (9404, 1)");
		// The grant row for 9404 is added after difUser was built, yet difUser holds permission 1
		// through its temporary group, while a fresh instance without that group has neither.
		assertTrue(difUser.hasPermission(1, null));
		DIFUser other = new DIFUser("u4groups", "pw", null);
		assertFalse(other.hasGroup((short) 9404));
		assertFalse(other.hasPermission(1, null));
	}

	@Test
	public void detailsWithPreferences() throws Exception {
		IMUser user = newUser("u4details");
		DIFModules.identityManager().user().changeDetail(user.getUserId(), "a", "1");
		DIFModules.identityManager().user().changeDetail(user.getUserId(), "b", "2");
		// The preference for "b" overrides the detail b=2 once refreshed, so the expected map has
		// b=P beside the unchanged a=1.
		sql("INSERT INTO user_preference VALUES (?, 'b', 'P')", user.getUserId());
		DIFUser difUser = new DIFUser("u4details", "pw", null);
		DIFPreferences.resfreshUserPreferences(null, null, difUser, null);
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a", "1");
		expected.put("b", "P");
		assertEquals(expected, difUser.getUserDetails());
		// A user with all-null arguments gets an empty set of preference attributes.
		assertTrue(DIFPreferences.getUserPreferences(null, new DIFUser(null, null, null), null).getAttributes().isEmpty());
	}

	@Test
	public void reloadAndSuspension() throws Exception {
		IMUser user = newUser("u4reload");
		DIFUser difUser = new DIFUser("u4reload", "pw", null);
		assertFalse(difUser.isSuspended());
		assertTrue(difUser.getUserDetails().isEmpty());
		// These changes go straight to the database after the instance loaded; only after
		// reloadUser does the instance show the suspension, the new name and the new detail.
		sql("UPDATE dif_user SET suspended = TRUE, name = 'Renamed' WHERE user_id = ?", user.getUserId());
		DIFModules.identityManager().user().changeDetail(user.getUserId(), "a", "1");
		difUser.reloadUser();
		assertTrue(difUser.isSuspended());
		assertEquals("Renamed", difUser.getName());
		assertEquals("1", difUser.getUserDetail("a"));
	}

	@Test
	public void operations() throws Exception {
		newUser("u4admin", 2);
		newUser("u4none");
		// Membership in group 2 gives u4admin the EDITAR operation on UTILIZADORES; an unknown
		// operation name is refused, as is a user with no groups.
		assertTrue(new DIFUser("u4admin", "pw", null).hasOperation((short) 1, (short) 1, (short) 1, "UTILIZADORES", (short) 1, null, "EDITAR"));
		assertFalse(new DIFUser("u4admin", "pw", null).hasOperation((short) 1, (short) 1, (short) 1, "UTILIZADORES", (short) 1, null, "NOPE"));
		assertFalse(new DIFUser("u4none", "pw", null).hasOperation((short) 1, (short) 1, (short) 1, "UTILIZADORES", (short) 1, null, "EDITAR"));
	}

	@Test
	public void permissionKeysDoNotCollide() throws Exception {
		IMUser user = newUser("u4perm");
		// without a separator 9401 with config 23 and 94012 with config 3 share the key "940123"
		sql("INSERT INTO service_configuration VALUES (9401, 1, 1, 1, 'U4A', FALSE), (94012, 1, 1, 1, 'U4B', FALSE)");
		sql("INSERT INTO operation VALUES (94001, 94012, 'U4OP', NULL)");
		sql("INSERT INTO config_operation VALUES (94001, 94012, 3)");
		sql("INSERT INTO user_config_credential VALUES (?, 94001, 94012, 3)", user.getUserId());
		sql("INSERT INTO user_credential VALUES (?, 94001)", user.getUserId());
		// The user holds operation 94001 on service 94012 with config 3 only, so 9401 must fail
		// with config 23 and with no config, while 94012 passes with config 3 and with no config.
		DIFUser difUser = new DIFUser("u4perm", "pw", null);
		assertFalse(difUser.hasPermission(9401, (short) 23));
		assertTrue(difUser.hasPermission(94012, (short) 3));
		assertTrue(difUser.hasPermission(94012, null));
		assertFalse(difUser.hasPermission(9401, null));
	}
}
