/*
 * Immutable holder of a media name, set once by the constructor.
 */
package model.interfaces;

public class MediaData {

	private final String name;

	public MediaData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
