package model.ejb.session;

import java.util.ArrayList;

import javax.ejb.FinderException;

import model.exceptions.DIFModelException;
import model.interfaces.ServiceConfigurationOperationData;

/**
 * Operations of service configurations and their grants (credentials) to users and groups.
 * The grants read for a user or group hold one entry per operation; getIsUserCredential is true
 * when the grant is inherited (through the user's groups, or the group's parent groups). A
 * group list given as text ("-1,3,7", or "" for none) is bound one id per parameter.
 */
public interface CredentialSessionLocal {

	/**
	 * A config grant also names the service configuration and the config; creating one that
	 * already exists adds no second row.
	 */
	void createGroupConfigCredencial(Short groupId, Long serviceConfigurationOperationId, Integer serviceConfigurationId, Short config) throws DIFModelException;

	/**
	 * A plain grant names only the operation; the getters that take no config read it.
	 */
	void createGroupCredencial(Short groupId, Long serviceConfigurationOperationId) throws DIFModelException;

	void createUserConfigCredencial(Long userId, Long serviceConfigurationOperationId, Integer serviceConfigurationId, Short config) throws DIFModelException;

	/**
	 * User grants go to the user_ tables, group grants to the group_ tables.
	 */
	void createUserCredencial(Long userId, Long serviceConfigurationOperationId) throws DIFModelException;

	/**
	 * A delete needs every value to match; deleting a grant that is not there is not an error.
	 */
	void deleteGroupConfigCredencial(Short groupId, Long serviceConfigurationOperationId, Integer serviceConfigurationId, Short config) throws DIFModelException;

	void deleteGroupCredencial(Short groupId, Long serviceConfigurationOperationId) throws DIFModelException;

	/**
	 * A null value compares with = and matches no row, so nothing is deleted.
	 */
	void deleteUserConfigCredencial(Long userId, Long serviceConfigurationOperationId, Integer serviceConfigurationId, Short config) throws DIFModelException;

	void deleteUserCredencial(Long userId, Long serviceConfigurationOperationId) throws DIFModelException;

	/** Config grants of the service configuration's config to the group (direct) or its parents (inherited). */
	ArrayList<ServiceConfigurationOperationData> getGroupConfigOperations(Integer serviceConfigurationId, Short config, Short groupId, String parentGroups) throws DIFModelException;

	/** Grants to the group (direct) or its parents (inherited), of one service configuration or of all when null. */
	ArrayList<ServiceConfigurationOperationData> getGroupServiceConfigAccess(Short groupId, String parentGroups, Integer serviceConfigurationId) throws DIFModelException;

	/** The operations of the service configuration. */
	ArrayList<ServiceConfigurationOperationData> getServiceOperations(Integer serviceConfigurationId) throws DIFModelException;

	/** The operations of the service configuration that belong to the config. */
	ArrayList<ServiceConfigurationOperationData> getServiceOperationsConfig(Integer serviceConfigurationId, Short config) throws DIFModelException;

	/** Config grants of the service configuration's config to the user (direct) or the groups (inherited). */
	ArrayList<ServiceConfigurationOperationData> getUserConfigOperations(Integer serviceConfigurationId, Short config, Long userId, ArrayList<Short> groups) throws FinderException;

	/** Grants of the service configuration to the user (direct) or the groups (inherited). */
	ArrayList<ServiceConfigurationOperationData> getUserOperations(Integer serviceConfigurationId, Long userId, ArrayList<Short> groups) throws FinderException;

	/** Grants to the user (direct) or the groups of the list (inherited), of one service configuration or of all when null. */
	ArrayList<ServiceConfigurationOperationData> getUserServiceConfigAccess(Long userId, Integer serviceConfigurationId, String groups) throws DIFModelException;
}
