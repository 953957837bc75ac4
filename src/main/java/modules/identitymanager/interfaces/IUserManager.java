package modules.identitymanager.interfaces;

import java.util.ArrayList;

import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;

import pt.digitalis.utils.ldap.exception.LDAPOperationException;

/**
 * The users of the identity manager.
 */
public interface IUserManager {

	/** Makes the user a member of the group. */
	void addGroup(Short groupId, Long userId) throws LDAPOperationException;

	/** Sets (adds or replaces) one detail of the user. */
	void changeDetail(Long userId, String key, String value) throws LDAPOperationException;

	/** Creates the user (login, name, base group, internal) with the password; returns it with its new id. */
	IMUser create(IMUser user, String password) throws LDAPOperationException;

	/** The user, or null when absent. */
	IMUser getById(Long userId) throws LDAPOperationException;

	/** The user with this login, or null when absent. */
	IMUser getByLoginname(String login) throws LDAPOperationException;

	/** The user with this login and password; LDAPOperationException when the password is wrong, as a directory bind. */
	IMUser getByLoginnameAndPassword(String login, String password) throws LDAPOperationException;

	/**
	 * The user's details as key and value pairs.
	 */
	ArrayList<IMUserDetail> getDetails(Long userId) throws LDAPOperationException;

	/** The ids of the groups the user is a member of. */
	ArrayList<Short> getGroups(Long userId) throws LDAPOperationException;

	/**
	 * Ends the user's membership of the group. Note that the group id comes first.
	 */
	void removeGroup(Short groupId, Long userId) throws LDAPOperationException;

	/** Updates login, name and base group of the user with that id. */
	void update(IMUser user) throws LDAPOperationException;

	/**
	 * Replaces the user's password with the given one.
	 */
	void updatePassword(Long userId, String password) throws LDAPOperationException;
}
