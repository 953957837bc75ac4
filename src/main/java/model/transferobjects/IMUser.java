/*
 * Mutable bean for a user, filled field by field through setters. The object fields stay null
 * until they are set, and internal defaults to false. The identity manager sets every field when
 * it reads a user row.
 */
package model.transferobjects;

/**
 * A user of the identity manager.
 */
public class IMUser {

	private String emailAddress;
	/**
	 * Boxed, so null means the user has no base group.
	 */
	private Short groupId;
	private boolean internal;
	private String loginName;
	/**
	 * Boxed, unlike internal, so null means it was never set.
	 */
	private Boolean suspension;
	private Long userId;
	private String userName;

	public String getEmailAddress() {
		return emailAddress;
	}

	/** The user's base group. */
	public Short getGroupId() {
		return groupId;
	}

	public String getLoginName() {
		return loginName;
	}

	public Boolean getSuspension() {
		return suspension;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setGroupId(Short groupId) {
		this.groupId = groupId;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setSuspension(Boolean suspension) {
		this.suspension = suspension;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
