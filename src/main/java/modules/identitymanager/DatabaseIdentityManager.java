package modules.identitymanager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import model.Database;
import model.transferobjects.IMGroup;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;

import modules.identitymanager.interfaces.IGroupManager;
import modules.identitymanager.interfaces.IUserManager;
import modules.identitymanager.interfaces.IdentityManagerModule;

import pt.digitalis.utils.ldap.exception.LDAPOperationException;

/**
 * The identity manager on the database tables dif_user, dif_group, user_group and user_detail.
 * Database failures are reported as LDAPOperationException, as a directory would.
 */
public class DatabaseIdentityManager implements IdentityManagerModule {

	/**
	 * queryGroups reads these by position: id, name, description, parent. Reordering the list
	 * breaks it.
	 */
	private static final String GROUP_COLUMNS = "SELECT group_id, name, description, parent_group_id FROM dif_group";

	/**
	 * queryUser reads these by position. Adding or reordering columns breaks the mapping.
	 */
	private static final String USER_COLUMNS = "SELECT user_id, login, name, email, group_id, internal, suspended FROM dif_user";

	/**
	 * Both managers keep no state, and every call opens its own connection.
	 */
	private final IGroupManager groupManager = new GroupManager();

	private final IUserManager userManager = new UserManager();

	public IGroupManager group() {
		return groupManager;
	}

	public IUserManager user() {
		return userManager;
	}

	/**
	 * Runs an update with the given parameters.
	 * 
	 * @param sql the statement
	 * @param params its parameters, in order
	 * @throws LDAPOperationException on a database failure
	 */
	private static void execute(String sql, Object... params) throws LDAPOperationException {
		// A new connection per call. try-with-resources closes statement and connection even when
		// the update fails.
		try (Connection con = Database.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			// JDBC parameters count from 1, hence i + 1.
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Reads the groups a query gives.
	 * 
	 * @param sql the query on the group columns
	 * @param params its parameters, in order
	 * @return the groups
	 * @throws LDAPOperationException on a database failure
	 */
	private static ArrayList<IMGroup> queryGroups(String sql, Object... params) throws LDAPOperationException {
		ArrayList<IMGroup> result = new ArrayList<IMGroup>();
		try (Connection con = Database.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// getShort gives 0 for SQL NULL. wasNull tells a root group from a parent with
					// id 0.
					Short parent = rs.getShort(4);
					if (rs.wasNull())
						parent = null;
					result.add(new IMGroup(rs.getShort(1), rs.getString(2), rs.getString(3), parent));
				}
			}
		} catch (SQLException e) {
			throw new LDAPOperationException(e);
		}
		return result;
	}

	/**
	 * Reads the first user a query gives.
	 * 
	 * @param sql the query on the user columns
	 * @param param its one parameter
	 * @return the user, or null when there is none
	 * @throws LDAPOperationException on a database failure
	 */
	private static IMUser queryUser(String sql, Object param) throws LDAPOperationException {
		try (Connection con = Database.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setObject(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first row is read, and any further rows are ignored.
				if (!rs.next())
					return null;
				IMUser user = new IMUser();
				user.setUserId(rs.getLong(1));
				user.setLoginName(rs.getString(2));
				user.setUserName(rs.getString(3));
				user.setEmailAddress(rs.getString(4));
				// Same as for the parent group: without wasNull, a missing base group would read
				// as group 0.
				short groupId = rs.getShort(5);
				user.setGroupId(rs.wasNull() ? null : groupId);
				user.setInternal(rs.getBoolean(6));
				// Read as a primitive boolean, so a NULL suspended reads as false.
				user.setSuspension(rs.getBoolean(7));
				return user;
			}
		} catch (SQLException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * The groups of table dif_group.
	 */
	private static class GroupManager implements IGroupManager {

		public ArrayList<IMGroup> getAll() throws LDAPOperationException {
			// Ordered by id, so callers get a stable order.
			return queryGroups(GROUP_COLUMNS + " ORDER BY group_id");
		}

		public IMGroup getById(Short groupId) throws LDAPOperationException {
			ArrayList<IMGroup> groups = queryGroups(GROUP_COLUMNS + " WHERE group_id = ?", groupId);
			// Only the first row is kept.
			return groups.isEmpty() ? null : groups.get(0);
		}

		public ArrayList<IMGroup> getByName(String name) throws LDAPOperationException {
			// LOWER on both sides makes the match ignore case, and several groups can match.
			return queryGroups(GROUP_COLUMNS + " WHERE LOWER(name) = LOWER(?) ORDER BY group_id", name);
		}

		/**
		 * Walks the parents up to a root group (no parent, or its own parent); a group met twice
		 * ends the walk, so a cycle of parents cannot loop.
		 */
		public ArrayList<Short> getParentGroups(Short groupId) throws LDAPOperationException {
			ArrayList<Short> result = new ArrayList<Short>();
			Set<Short> seen = new HashSet<Short>();
			// The start group counts as seen, so a parent pointing back to it, or a group that is
			// its own parent, ends the walk.
			seen.add(groupId);
			IMGroup group = getById(groupId);
			// seen.add is false for a repeat. For example, 5→3→5 gives [3], and an unknown start
			// group gives an empty list. A parent id with no row is still listed, and the walk
			// ends there.
			while (group != null && group.getParentGroupId() != null && seen.add(group.getParentGroupId())) {
				result.add(group.getParentGroupId());
				group = getById(group.getParentGroupId());
			}
			return result;
		}
	}

	/**
	 * The users of table dif_user, with their groups (user_group) and details (user_detail).
	 */
	private static class UserManager implements IUserManager {

		public void addGroup(Short groupId, Long userId) throws LDAPOperationException {
			// Bound as user then group to match the column list, not the method's argument order.
			execute("INSERT INTO user_group (user_id, group_id) VALUES (?, ?)", userId, groupId);
		}

		public void changeDetail(Long userId, String key, String value) throws LDAPOperationException {
			// MERGE with KEY updates the row for this user and key or inserts one, so setting a
			// key twice leaves one row.
			execute("MERGE INTO user_detail (user_id, detail_key, detail_value) KEY (user_id, detail_key) VALUES (?, ?, ?)", userId, key, value);
		}

		/**
		 * Inserts the user; a login already taken fails with LDAPOperationException.
		 */
		public IMUser create(IMUser user, String password) throws LDAPOperationException {
			try (Connection con = Database.getConnection();
					PreparedStatement ps = con.prepareStatement(
							"INSERT INTO dif_user (login, name, password, email, group_id, internal) VALUES (?, ?, ?, ?, ?, ?)",
							Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, user.getLoginName());
				ps.setString(2, user.getUserName());
				ps.setString(3, password);
				ps.setString(4, user.getEmailAddress());
				// setShort takes a primitive and would fail on unboxing null, so a missing base
				// group is bound as SQL NULL.
				if (user.getGroupId() == null)
					ps.setNull(5, Types.SMALLINT);
				else
					ps.setShort(5, user.getGroupId());
				ps.setBoolean(6, user.isInternal());
				ps.executeUpdate();
				// The new user_id is read from the first generated key.
				try (ResultSet keys = ps.getGeneratedKeys()) {
					keys.next();
					user.setUserId(keys.getLong(1));
				}
			} catch (SQLException e) {
				throw new LDAPOperationException(e);
			}
			// suspended is not inserted. The returned object is marked not suspended without
			// rereading the row.
			user.setSuspension(Boolean.FALSE);
			return user;
		}

		public IMUser getById(Long userId) throws LDAPOperationException {
			return queryUser(USER_COLUMNS + " WHERE user_id = ?", userId);
		}

		public IMUser getByLoginname(String login) throws LDAPOperationException {
			return queryUser(USER_COLUMNS + " WHERE login = ?", login);
		}

		/**
		 * An unknown login or a wrong password fails, as a directory bind does.
		 */
		public IMUser getByLoginnameAndPassword(String login, String password) throws LDAPOperationException {
			try (Connection con = Database.getConnection();
					PreparedStatement ps = con.prepareStatement("SELECT user_id FROM dif_user WHERE login = ? AND password = ?")) {
				ps.setString(1, login);
				ps.setString(2, password);
				try (ResultSet rs = ps.executeQuery()) {
					// The same failure covers an unknown login and a wrong password, so callers
					// cannot tell them apart.
					if (!rs.next())
						throw new LDAPOperationException("Invalid credentials");
					return getById(rs.getLong(1));
				}
			} catch (SQLException e) {
				throw new LDAPOperationException(e);
			}
		}

		public ArrayList<IMUserDetail> getDetails(Long userId) throws LDAPOperationException {
			ArrayList<IMUserDetail> result = new ArrayList<IMUserDetail>();
			try (Connection con = Database.getConnection();
					PreparedStatement ps = con.prepareStatement(
							"SELECT detail_key, detail_value FROM user_detail WHERE user_id = ? ORDER BY detail_key")) {
				ps.setObject(1, userId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						result.add(new IMUserDetail(rs.getString(1), rs.getString(2)));
				}
			} catch (SQLException e) {
				throw new LDAPOperationException(e);
			}
			return result;
		}

		/**
		 * Ordered by group id. Parent groups are not included, and getParentGroups adds them.
		 */
		public ArrayList<Short> getGroups(Long userId) throws LDAPOperationException {
			ArrayList<Short> result = new ArrayList<Short>();
			try (Connection con = Database.getConnection();
					PreparedStatement ps = con.prepareStatement(
							"SELECT group_id FROM user_group WHERE user_id = ? ORDER BY group_id")) {
				ps.setObject(1, userId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						result.add(rs.getShort(1));
				}
			} catch (SQLException e) {
				throw new LDAPOperationException(e);
			}
			return result;
		}

		public void removeGroup(Short groupId, Long userId) throws LDAPOperationException {
			// A membership that does not exist changes no rows and does not fail.
			execute("DELETE FROM user_group WHERE user_id = ? AND group_id = ?", userId, groupId);
		}

		public void update(IMUser user) throws LDAPOperationException {
			// Only login, name and base group are written. Email, internal and suspended keep
			// their values, and an unknown id updates nothing without failing.
			execute("UPDATE dif_user SET login = ?, name = ?, group_id = ? WHERE user_id = ?",
					user.getLoginName(), user.getUserName(), user.getGroupId(), user.getUserId());
		}

		public void updatePassword(Long userId, String password) throws LDAPOperationException {
			// An unknown user id updates no rows and does not fail.
			execute("UPDATE dif_user SET password = ? WHERE user_id = ?", password, userId);
		}
	}
}
