package model.interfaces;

/**
 * The name of a service in one language.
 */
public class ServiceBMPData {

	private final String name;

	/**
	 * Immutable: the name is fixed at construction.
	 */
	public ServiceBMPData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
