package modules.identitymanager.interfaces;

import java.util.ArrayList;

import model.transferobjects.IMGroup;

import pt.digitalis.utils.ldap.exception.LDAPOperationException;

/**
 * The groups of the identity manager.
 */
public interface IGroupManager {

	/** Every group. */
	ArrayList<IMGroup> getAll() throws LDAPOperationException;

	/** The group, or null when absent. */
	IMGroup getById(Short groupId) throws LDAPOperationException;

	/** The groups with this name, ignoring case. */
	ArrayList<IMGroup> getByName(String name) throws LDAPOperationException;

	/** The ids of the group's parent, its parent's parent and so on up to the root. */
	ArrayList<Short> getParentGroups(Short groupId) throws LDAPOperationException;
}
