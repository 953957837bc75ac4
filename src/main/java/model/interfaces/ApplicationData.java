/*
 * Immutable holder of an application name, set once by the constructor.
 */
package model.interfaces;

public class ApplicationData {

	private final String name;

	public ApplicationData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
