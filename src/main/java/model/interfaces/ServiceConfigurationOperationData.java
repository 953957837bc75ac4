package model.interfaces;

/**
 * An operation of a service configuration.
 */
public interface ServiceConfigurationOperationData {

	/**
	 * The operation's name within its service configuration.
	 */
	String getName();

	Long getServiceConfigurationOperationId();
}
