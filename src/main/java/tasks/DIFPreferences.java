package tasks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

import model.Database;

import modules.userpreferences.UserPreferences;
import modules.userpreferences.UserPreferencesException;

/**
 * The preferences of a user: the rows (key, value) of table user_preference.
 */
public class DIFPreferences {

	/**
	 * Reads the preferences of the user.
	 * 
	 * @param request the request
	 * @param user the user
	 * @param response the HTTP response
	 * @return the user's preferences; empty for a user that is not logged
	 * @throws UserPreferencesException when they cannot be read
	 */
	public static UserPreferences getUserPreferences(DIFRequest request, DIFUserInterface user,
			HttpServletResponse response) throws UserPreferencesException {
		// Stays empty for a null or not logged user, so no database access happens then.
		HashMap<String, String> attributes = new HashMap<String, String>();
		if (user != null && user.isUserLogged()) {
			try (Connection con = Database.getConnection();
					PreparedStatement ps = con.prepareStatement(
							"SELECT preference_key, preference_value FROM user_preference WHERE user_id = ?")) {
				ps.setLong(1, user.getId());
				try (ResultSet rs = ps.executeQuery()) {
					// If a key repeats, the last row read wins.
					while (rs.next())
						attributes.put(rs.getString(1), rs.getString(2));
				}
			} catch (SQLException e) {
				throw new UserPreferencesException(e);
			}
		}
		return new UserPreferences(attributes);
	}

	/**
	 * Reads the preferences of the user again and hands them to it.
	 * 
	 * @param request the request
	 * @param session the session
	 * @param user the user
	 * @param response the HTTP response
	 * @throws UserPreferencesException when they cannot be read
	 */
	public static void resfreshUserPreferences(DIFRequest request, DIFSession session, DIFUserInterface user,
			HttpServletResponse response) throws UserPreferencesException {
		// Always reads from the database, even when the result cannot be handed on.
		UserPreferences preferences = getUserPreferences(request, user, response);
		// Only a DIFUser keeps the new preferences; other implementations get nothing.
		if (user instanceof DIFUser)
			((DIFUser) user).setUserPreferences(preferences);
	}
}
