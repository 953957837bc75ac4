package model.interfaces;

/**
 * A pipeline rule of a stage, known by its description.
 */
public class RuleData {

	private final String description;

	/**
	 * The description is the rule's only identity, and no id is kept.
	 */
	public RuleData(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
