package tasks;

/**
 * Names of the values kept in the HTTP session (the login ones are request parameters too).
 */
public enum DIFSessionKeys {

	/**
	 * _PASS_, _SSO_ and _USER_ match the _NAME_ pattern, so initializeParameters never turns them
	 * into attributes.
	 */
	HISTORY_KEY("SES_HISTORY"), PASSWORD_PARAM("_PASS_"), SSO_MODE("_SSO_"), USER_NAME_PARAM("_USER_");

	private final String key;

	private DIFSessionKeys(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
