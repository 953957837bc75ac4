package tasks.sessiondefinition;

/**
 * The name of a value of type T kept in the session.
 */
public class SessionKey<T> {

	private final String name;

	public SessionKey(String name) {
		this.name = name;
	}

	/**
	 * The key of this value in the session of a provider/application/media/service; it starts with
	 * "SES" so that it never becomes a request attribute.
	 */
	public String contextKey(Short provider, Short application, Short media, String service) {
		// A null provider, application or media is written as the text null; e.g. 1, 2, 3, "S" and
		// name x give SES_1_2_3_S_x.
		return "SES_" + provider + "_" + application + "_" + media + "_" + service + "_" + name;
	}
}
