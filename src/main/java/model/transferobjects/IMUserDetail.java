package model.transferobjects;

/**
 * A detail (key and value) of a user.
 */
public class IMUserDetail {

	private final String key;
	private final String value;

	/**
	 * Immutable pair: the detail key and its value as stored.
	 */
	public IMUserDetail(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
