/*
 * Implements the credential interface with SQL run through Query. Every create and delete method
 * passes its owner column, table and column list to write, which builds the WHERE clause. The
 * grant readers all go through grants, which builds a single query returning each operation
 * granted directly or through groups, plus a flag for grants that are only inherited. Group lists
 * given as text are first split into Short ids. Each row becomes a
 * ServiceConfigurationOperationBMPData through operation.
 */
package model.ejb.session;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.FinderException;

import model.exceptions.DIFModelException;
import model.interfaces.ServiceConfigurationOperationBMPData;
import model.interfaces.ServiceConfigurationOperationData;

/**
 * Operations (tables operation, config_operation) and their grants to users and groups (tables
 * user_credential, group_credential, user_config_credential, group_config_credential).
 */
public class CredentialSessionBean implements CredentialSessionLocal {

	/**
	 * These are the config credential columns after the owner column. Values given to write must
	 * follow this order: operation id, service configuration id, config.
	 */
	private static final String[] CONFIG_COLUMNS = { "service_configuration_operation_id", "service_configuration_id", "config_id" };

	/**
	 * This is the shared select prefix. Every query appends a fourth boolean column and its FROM
	 * clause, and operation reads the four columns.
	 */
	private static final String OPERATION = "SELECT o.service_configuration_operation_id, o.name, o.description";

	private static final String[] PLAIN_COLUMNS = { "service_configuration_operation_id" };

	public void createGroupConfigCredencial(Short groupId, Long serviceConfigurationOperationId, Integer serviceConfigurationId, Short config)
			throws DIFModelException {
		write(true, "group_config_credential", "group_id", CONFIG_COLUMNS, groupId, serviceConfigurationOperationId, serviceConfigurationId,
				config);
	}

	public void createGroupCredencial(Short groupId, Long serviceConfigurationOperationId) throws DIFModelException {
		write(true, "group_credential", "group_id", PLAIN_COLUMNS, groupId, serviceConfigurationOperationId);
	}

	public void createUserConfigCredencial(Long userId, Long serviceConfigurationOperationId, Integer serviceConfigurationId, Short config)
			throws DIFModelException {
		write(true, "user_config_credential", "user_id", CONFIG_COLUMNS, userId, serviceConfigurationOperationId, serviceConfigurationId,
				config);
	}

	public void createUserCredencial(Long userId, Long serviceConfigurationOperationId) throws DIFModelException {
		write(true, "user_credential", "user_id", PLAIN_COLUMNS, userId, serviceConfigurationOperationId);
	}

	public void deleteGroupConfigCredencial(Short groupId, Long serviceConfigurationOperationId, Integer serviceConfigurationId, Short config)
			throws DIFModelException {
		write(false, "group_config_credential", "group_id", CONFIG_COLUMNS, groupId, serviceConfigurationOperationId, serviceConfigurationId,
				config);
	}

	public void deleteGroupCredencial(Short groupId, Long serviceConfigurationOperationId) throws DIFModelException {
		write(false, "group_credential", "group_id", PLAIN_COLUMNS, groupId, serviceConfigurationOperationId);
	}

	public void deleteUserConfigCredencial(Long userId, Long serviceConfigurationOperationId, Integer serviceConfigurationId, Short config)
			throws DIFModelException {
		write(false, "user_config_credential", "user_id", CONFIG_COLUMNS, userId, serviceConfigurationOperationId, serviceConfigurationId,
				config);
	}

	public void deleteUserCredencial(Long userId, Long serviceConfigurationOperationId) throws DIFModelException {
		write(false, "user_credential", "user_id", PLAIN_COLUMNS, userId, serviceConfigurationOperationId);
	}

	public ArrayList<ServiceConfigurationOperationData> getGroupConfigOperations(Integer serviceConfigurationId, Short config, Short groupId,
			String parentGroups) throws DIFModelException {
		return grants("group", groupId, split(parentGroups), serviceConfigurationId, config);
	}

	public ArrayList<ServiceConfigurationOperationData> getGroupServiceConfigAccess(Short groupId, String parentGroups,
			Integer serviceConfigurationId) throws DIFModelException {
		return grants("group", groupId, split(parentGroups), serviceConfigurationId, null);
	}

	public ArrayList<ServiceConfigurationOperationData> getServiceOperations(Integer serviceConfigurationId) throws DIFModelException {
		// The fourth column is a constant FALSE, since plain listings involve no grants.
		return Query.list(OPERATION + ", FALSE FROM operation o WHERE o.service_configuration_id = ? ORDER BY 1", CredentialSessionBean::operation,
				serviceConfigurationId);
	}

	public ArrayList<ServiceConfigurationOperationData> getServiceOperationsConfig(Integer serviceConfigurationId, Short config)
			throws DIFModelException {
		// The join keeps only operations linked to the config, matching on both the operation id
		// and the service configuration id.
		return Query.list(OPERATION + ", FALSE FROM operation o JOIN config_operation c"
				+ " ON c.service_configuration_operation_id = o.service_configuration_operation_id"
				+ " AND c.service_configuration_id = o.service_configuration_id"
				+ " WHERE o.service_configuration_id = ? AND c.config_id = ? ORDER BY 1", CredentialSessionBean::operation,
				serviceConfigurationId, config);
	}

	public ArrayList<ServiceConfigurationOperationData> getUserConfigOperations(Integer serviceConfigurationId, Short config, Long userId,
			ArrayList<Short> groups) throws FinderException {
		// The user variants turn DIFModelException into FinderException, keeping its message and
		// cause.
		try {
			return grants("user", userId, groups, serviceConfigurationId, config);
		} catch (DIFModelException e) {
			throw Query.finder(e);
		}
	}

	public ArrayList<ServiceConfigurationOperationData> getUserOperations(Integer serviceConfigurationId, Long userId, ArrayList<Short> groups)
			throws FinderException {
		try {
			return grants("user", userId, groups, serviceConfigurationId, null);
		} catch (DIFModelException e) {
			throw Query.finder(e);
		}
	}

	public ArrayList<ServiceConfigurationOperationData> getUserServiceConfigAccess(Long userId, Integer serviceConfigurationId, String groups)
			throws DIFModelException {
		return grants("user", userId, split(groups), serviceConfigurationId, null);
	}

	/**
	 * The operations granted to the user or group (owner "user" or "group") directly or through
	 * the groups; of the service configuration, or of all when it is null; through the config
	 * credential tables when config is given. The flag is true when the grant is only inherited.
	 */
	private static ArrayList<ServiceConfigurationOperationData> grants(String owner, Object ownerId, List<Short> groups,
			Integer serviceConfigurationId, Short config) throws DIFModelException {
		// A null config selects the plain credential tables. A given config selects the config
		// tables, and the grant clause then also matches the service configuration and the config.
		String tables = config == null ? "_credential" : "_config_credential";
		String grant = " c WHERE c.service_configuration_operation_id = o.service_configuration_operation_id"
				+ (config == null ? "" : " AND c.service_configuration_id = o.service_configuration_id AND c.config_id = ?");
		// direct appears twice in the final SQL, once as NOT direct in the select list and once in
		// the WHERE clause. That is why its parameters are added twice below.
		String direct = "EXISTS (SELECT 1 FROM " + owner + tables + grant + " AND c." + owner + "_id = ?)";
		String inherited = "EXISTS (SELECT 1 FROM group" + tables + grant + " AND c.group_id IN ("
				+ Query.marks(groups == null ? 0 : groups.size()) + "))";
		List<Object> params = new ArrayList<Object>();
		// The order mirrors the marks. In direct, the config mark in grant comes before the owner
		// mark. For example, user 5, config 2, groups [3,7] and service configuration 10 give
		// [2,5,2,5,2,3,7,10].
		List<Object> directParams = config == null ? Arrays.asList(ownerId) : Arrays.asList(config, ownerId);
		params.addAll(directParams);
		params.addAll(directParams);
		// This config binds the config mark inside the inherited clause.
		if (config != null)
			params.add(config);
		if (groups != null)
			params.addAll(groups);
		if (serviceConfigurationId != null)
			params.add(serviceConfigurationId);
		// The flag NOT direct is true exactly when the row matched only through a group.
		return Query.list(OPERATION + ", NOT " + direct + " FROM operation o WHERE (" + direct + " OR " + inherited + ")"
				+ (serviceConfigurationId == null ? "" : " AND o.service_configuration_id = ?") + " ORDER BY 1",
				CredentialSessionBean::operation, params.toArray());
	}

	private static ServiceConfigurationOperationData operation(ResultSet rs) throws SQLException {
		// The columns are read as the operation id, name, description and flag.
		return new ServiceConfigurationOperationBMPData(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getBoolean(4));
	}

	/** The group ids of a list such as "-1,3,7"; none for "" or null. */
	private static List<Short> split(String groups) {
		// Blank entries are skipped, so " 3,,7 " gives [3,7]. A non-numeric id makes Short.valueOf
		// throw NumberFormatException.
		List<Short> result = new ArrayList<Short>();
		if (groups != null)
			for (String id : groups.split(","))
				if (!id.trim().isEmpty())
					result.add(Short.valueOf(id.trim()));
		return result;
	}

	/**
	 * Creates (once) or deletes the grant row of the table whose columns are the owner column then
	 * the given ones, with the values in that order.
	 */
	private static void write(boolean create, String table, String ownerColumn, String[] columns, Object... values) throws DIFModelException {
		// For example, group_id with PLAIN_COLUMNS gives "group_id = ? AND
		// service_configuration_operation_id = ?". The number of values must equal one plus
		// columns.length.
		String where = ownerColumn + " = ? AND " + String.join(" = ? AND ", columns) + " = ?";
		// Deleting a missing row changes nothing. Create first checks for the row, so repeating a
		// create adds no duplicate. The check and the insert run on separate connections.
		if (!create)
			Query.update("DELETE FROM " + table + " WHERE " + where, values);
		else if (Query.first("SELECT 1 FROM " + table + " WHERE " + where, rs -> Boolean.TRUE, values) == null)
			Query.update("INSERT INTO " + table + " (" + ownerColumn + ", " + String.join(", ", columns) + ") VALUES ("
					+ Query.marks(values.length) + ")", values);
	}
}
