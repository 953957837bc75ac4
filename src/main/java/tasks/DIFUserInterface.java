/*
 * Declares what is read about a request's user: identity, groups, details, permission for a
 * service context and logged-in state.
 */
package tasks;

import controller.exceptions.DIFException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user of a request.
 */
public interface DIFUserInterface {

	ArrayList<Short> getGroups() throws DIFException;

	Long getId();

	String getLogin();

	HashMap<String, String> getUserDetails() throws DIFException;

	boolean hasPermission(Short providerId, Short applicationId, Short mediaId, String serviceId, Short config) throws DIFException;

	boolean isUserLogged();
}
