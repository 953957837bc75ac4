/*
 * Holds the map given to the constructor itself; getAttributes returns that same map, so changes
 * made through it show here.
 */
package modules.userpreferences;

import java.util.HashMap;

/**
 * The preference attributes of a user.
 */
public class UserPreferences {

	private final HashMap<String, String> attributes;

	public UserPreferences(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}
}
