package model.transferobjects;

/**
 * A group of the identity manager; a root group has no parent.
 */
public class IMGroup {

	private final String description;
	private final Short groupId;
	private final String name;
	/**
	 * Null for a root group. DatabaseIdentityManager maps a SQL NULL parent to null, not to 0.
	 */
	private final Short parentGroupId;

	public IMGroup(Short groupId, String name, String description, Short parentGroupId) {
		this.groupId = groupId;
		this.name = name;
		this.description = description;
		this.parentGroupId = parentGroupId;
	}

	public String getDescription() {
		return description;
	}

	public Short getGroupId() {
		return groupId;
	}

	/** The group's identifier: its id. */
	public Short getIdentifier() {
		return groupId;
	}

	public String getName() {
		return name;
	}

	public Short getParentGroupId() {
		return parentGroupId;
	}
}
