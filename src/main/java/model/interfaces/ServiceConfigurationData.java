/*
 * Immutable holder of a service configuration's id together with the ids of its provider,
 * application and media. The constructor sets all four fields, and there are no setters.
 */
package model.interfaces;

/**
 * A service of an application on a media, as provided by a provider.
 */
public class ServiceConfigurationData {

	private final Short applicationId;
	private final Short mediaId;
	private final Short providerId;
	private final Integer serviceConfigurationId;

	/**
	 * The parameter order is configuration, provider, application, media, so callers must pass the
	 * ids in this order.
	 */
	public ServiceConfigurationData(Integer serviceConfigurationId, Short providerId, Short applicationId, Short mediaId) {
		this.serviceConfigurationId = serviceConfigurationId;
		this.providerId = providerId;
		this.applicationId = applicationId;
		this.mediaId = mediaId;
	}

	public Short getApplicationId() {
		return applicationId;
	}

	public Short getMediaId() {
		return mediaId;
	}

	public Short getProviderId() {
		return providerId;
	}

	public Integer getServiceConfigurationId() {
		return serviceConfigurationId;
	}
}
