package model.interfaces;

/**
 * An operation of a service configuration as read from the database. As a grant,
 * getIsUserCredential is true when it is inherited (through the user's groups or the group's
 * parents) rather than given directly.
 */
public class ServiceConfigurationOperationBMPData implements ServiceConfigurationOperationData {

	private final String descriptionMessage;
	private final boolean isUserCredential;
	private final String name;
	private final Long serviceConfigurationOperationId;

	/**
	 * Holds the values as given, and nothing is checked. isUserCredential keeps the grant meaning
	 * described above, so false marks a direct grant.
	 */
	public ServiceConfigurationOperationBMPData(Long serviceConfigurationOperationId, String name, String descriptionMessage, boolean isUserCredential) {
		this.serviceConfigurationOperationId = serviceConfigurationOperationId;
		this.name = name;
		this.descriptionMessage = descriptionMessage;
		this.isUserCredential = isUserCredential;
	}

	public String getDescriptionMessage() {
		return descriptionMessage;
	}

	public boolean getIsUserCredential() {
		return isUserCredential;
	}

	public String getName() {
		return name;
	}

	/**
	 * Long, unlike the Integer id of ServiceConfigurationData.
	 */
	public Long getServiceConfigurationOperationId() {
		return serviceConfigurationOperationId;
	}
}
