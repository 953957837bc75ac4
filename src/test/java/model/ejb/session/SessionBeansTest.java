/*
 * Calls the session beans for permissions, credentials and stage data directly, after inserting
 * rows with ids in the 31xx range. Each test builds its groups, users and grants with the sql and
 * user helpers. It then checks the bean results, mostly as a map from operation id to the
 * getIsUserCredential flag.
 */
package model.ejb.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Database;
import model.exceptions.DIFModelException;
import model.interfaces.ServiceConfigurationOperationBMPData;
import model.interfaces.ServiceConfigurationOperationData;

import org.junit.Test;

import tasks.DIFUser;

public class SessionBeansTest {

	private static final Short S1 = 1;

	/** Runs a statement; a query gives its first column of the first row, an update its count. */
	private static long sql(String sql, Object... params) throws Exception {
		try (Connection c = Database.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			// execute is true only for a result set; otherwise the update count is returned,
			// widened to long.
			if (!st.execute())
				return st.getUpdateCount();
			try (ResultSet rs = st.getResultSet()) {
				// rs.next() is unchecked, so a query must return a row.
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** A new user (password pw) whose base group and only group is the given one; its id. */
	private static long user(String login, int group) throws Exception {
		sql("INSERT INTO dif_user (login, password, group_id) VALUES (?, 'pw', ?)", login, group);
		long id = sql("SELECT user_id FROM dif_user WHERE login = ?", login);
		sql("INSERT INTO user_group VALUES (?, ?)", id, group);
		return id;
	}

	/**
	 * The cast assumes BMP data; per the assertions below, the flag is true for an operation
	 * reached through the listed groups and false for one granted directly.
	 */
	private static Map<Long, Boolean> inherited(List<ServiceConfigurationOperationData> operations) {
		Map<Long, Boolean> result = new HashMap<Long, Boolean>();
		for (ServiceConfigurationOperationData o : operations)
			result.put(o.getServiceConfigurationOperationId(), ((ServiceConfigurationOperationBMPData) o).getIsUserCredential());
		return result;
	}

	@Test
	public void permissionThroughGroupsPublicServiceAndApplication() throws Exception {
		// Group 3102 has 3101 as its parent; 3103 has none.
		sql("INSERT INTO dif_group VALUES (3101, 'g3101', 'd', NULL), (3102, 'g3102', 'd', 3101), (3103, 'g3103', 'd', NULL)");
		sql("INSERT INTO group_credential VALUES (3101, 1)");
		sql("INSERT INTO group_config_credential VALUES (3102, 2, 1, 1)");
		// Two public service configurations; the second is tied to application 98.
		sql("INSERT INTO service_configuration VALUES (3101, 1, 1, 1, 'PUB3101', TRUE), (3102, 1, 98, 1, 'PUB3102', TRUE)");
		user("perm3101", 3102);
		user("perm3103", 3103);
		// In hasPermission, the second argument is the application and the last is a config id or
		// null.
		DIFUser granted = new DIFUser("perm3101", "pw", null);
		// the parent group's plain grant; the own group's config grant
		assertTrue(granted.hasPermission(S1, S1, S1, "UTILIZADORES", null));
		assertTrue(granted.hasPermission(S1, S1, S1, "UTILIZADORES", S1));
		DIFUser none = new DIFUser("perm3103", "pw", null);
		// perm3103's group has no grants, so UTILIZADORES is refused either way, while the public
		// PUB3101 is allowed.
		assertFalse(none.hasPermission(S1, S1, S1, "UTILIZADORES", null));
		assertFalse(none.hasPermission(S1, S1, S1, "UTILIZADORES", S1));
		assertTrue(none.hasPermission(S1, S1, S1, "PUB3101", null));
		// public, but application 98 is not in the application table
		assertFalse(none.hasPermission(S1, (short) 98, S1, "PUB3102", null));
	}

	@Test
	public void credentialsDirectWinsOverInheritedWithTextGroupLists() throws Exception {
		sql("INSERT INTO dif_group VALUES (3111, 'g3111', 'd', NULL), (3112, 'g3112', 'd', 3111)");
		sql("INSERT INTO group_credential VALUES (3111, 1), (3111, 2), (3112, 1)");
		long u = user("cred3111", 3112);
		CredentialSessionLocal c = CredentialSessionUtil.getLocalHome().create();
		// With "3111" as the group list, operation 1 stays 3112's own (false) though 3111 also
		// grants it, and operation 2 comes from 3111 (true).
		assertEquals(Map.of(1L, false, 2L, true), inherited(c.getGroupServiceConfigAccess((short) 3112, "3111", 1)));
		// An empty list with no config leaves only the group's own operation 1.
		assertEquals(Map.of(1L, false), inherited(c.getGroupServiceConfigAccess((short) 3112, "", null)));
		c.createGroupConfigCredencial((short) 3111, 1L, 1, S1);
		// The config credential created for 3111 reaches 3112 through the list, marked as
		// inherited.
		assertEquals(Map.of(1L, true), inherited(c.getGroupConfigOperations(1, S1, (short) 3112, "3111")));

		c.createUserCredencial(u, 2L);
		// The repeated create still leaves one row.
		c.createUserCredencial(u, 2L);
		assertEquals(1, sql("SELECT COUNT(*) FROM user_credential WHERE user_id = ?", u));
		// The group list is comma-separated text: operation 1 arrives through the groups, while
		// operation 2 is the user's own.
		assertEquals(Map.of(1L, true, 2L, false), inherited(c.getUserServiceConfigAccess(u, 1, "-1,3111,3112")));
		assertEquals(Map.of(2L, false), inherited(c.getUserServiceConfigAccess(u, null, "")));
		c.deleteUserCredencial(u, 2L);
		assertEquals(Map.of(), inherited(c.getUserServiceConfigAccess(u, null, "")));
	}

	@Test
	public void stageDataOfUtilizadoresByLanguage() throws Exception {
		StageDataSessionLocal s = StageDataSessionUtil.getLocalHome().create();
		// The fifth argument picks the stage (1 here, 2 below) and the last is the language; stage
		// 1 has six rules and a config.
		s.initialize(S1, S1, S1, "UTILIZADORES", S1, S1, "pt");
		assertEquals("tasks.businessobjects.DIFBOEditarUtilizador", s.getStageData().getBusinessObject());
		assertEquals(6, s.getRules().size());
		assertEquals("Utilizador gravado com sucesso.", s.getStageMessages(false).get("SUCESSO"));
		assertTrue(s.hasConfig());

		s.initialize(S1, S1, S1, "UTILIZADORES", S1, (short) 9, "en");
		assertEquals("User saved.", s.getStageMessages(false).get("SUCESSO"));
		// With 9 as the sixth argument, hasConfig is false while the English messages still load.
		assertFalse(s.hasConfig());

		// an unknown language reads the default (pt); messages are kept until reload
		s.initialize(S1, S1, S1, "UTILIZADORES", (short) 2, null, "xx");
		assertEquals("tasks.difadmin.ChangeCredenciais", s.getStageData().getBusinessObject());
		assertEquals("Grupo", s.getStageMessages(false).get("GRP"));
		sql("INSERT INTO stage_message VALUES (1, 2, 1, 'T3121', 'novo')");
		assertNull(s.getStageMessages(false).get("T3121"));
		assertEquals("novo", s.getStageMessages(true).get("T3121"));

		// Each case must throw DIFModelException whose message names what is missing, the stage or
		// the service configuration.
		for (String[] missing : new String[][] { { "UTILIZADORES", "stage" }, { "NONE3121", "service configuration" } })
			try {
				s.initialize(S1, S1, S1, missing[0], (short) 9, null, "pt");
				// fail() throws AssertionError, which the catch does not take, so a call that
				// succeeds fails the test.
				fail();
			} catch (DIFModelException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(missing[1]));
			}
	}
}
