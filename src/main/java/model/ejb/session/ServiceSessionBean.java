/*
 * Reads service configurations, their names and their granted operations through Query. find
 * locates a configuration by provider, application, media and service id. getServiceConfiguration
 * turns a miss into FinderException, while getOperations returns an empty list and otherwise
 * delegates to a new CredentialSessionBean. Ids given as strings are parsed with Integer.valueOf
 * or Short.valueOf, so non-numeric text throws NumberFormatException.
 */
package model.ejb.session;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.FinderException;

import model.exceptions.DIFModelException;
import model.interfaces.ServiceBMPData;
import model.interfaces.ServiceConfigurationData;
import model.interfaces.ServiceConfigurationOperationData;

/**
 * Service configurations (table service_configuration), their names (service_name, config) and
 * the operations granted on them.
 */
public class ServiceSessionBean implements ServiceSessionLocal {

	/**
	 * This prefix ends in WHERE so callers append their condition. Its four columns are the ones
	 * CONFIGURATION_ROW reads, in order.
	 */
	private static final String CONFIGURATION = "SELECT service_configuration_id, provider_id, application_id, media_id FROM service_configuration WHERE ";

	private static final Query.Row<ServiceConfigurationData> CONFIGURATION_ROW = rs -> new ServiceConfigurationData(rs.getInt(1),
			rs.getShort(2), rs.getShort(3), rs.getShort(4));

	/**
	 * True when the service configuration is public; FinderException when it does not exist.
	 */
	public static boolean isServicePublic(Integer serviceConfigurationId) throws FinderException {
		// A Boolean is used so that a missing row, for which first returns null, can be told apart
		// from a row holding false.
		Boolean result;
		try {
			result = Query.first("SELECT public_service FROM service_configuration WHERE service_configuration_id = ?",
					rs -> rs.getBoolean(1), serviceConfigurationId);
		} catch (DIFModelException e) {
			// Database failures keep their message and cause as a FinderException.
			throw Query.finder(e);
		}
		if (result == null)
			throw new FinderException("No service configuration " + serviceConfigurationId);
		return result;
	}

	/** The service configuration, or null. */
	private static ServiceConfigurationData find(Short provider, Short application, Short media, String service) throws DIFModelException {
		return Query.first(CONFIGURATION + "provider_id = ? AND application_id = ? AND media_id = ? AND service_id = ?", CONFIGURATION_ROW,
				provider, application, media, service);
	}

	public ArrayList<ServiceBMPData> getAllServices(String serviceConfigurationId, Short languageId) throws DIFModelException {
		return Query.list("SELECT name FROM service_name WHERE service_configuration_id = ? AND language_id = ?",
				rs -> new ServiceBMPData(rs.getString(1)), Integer.valueOf(serviceConfigurationId), languageId);
	}

	/**
	 * The operations granted through the config credential tables when config is given, else
	 * through the plain ones; none when the service configuration does not exist.
	 */
	public List<ServiceConfigurationOperationData> getOperations(Short provider, Short application, Short media, String service, Short stage,
			Short config, Long userId, ArrayList<Short> groups) throws DIFModelException {
		ServiceConfigurationData configuration = find(provider, application, media, service);
		if (configuration == null)
			return new ArrayList<ServiceConfigurationOperationData>();
		try {
			CredentialSessionBean credentials = new CredentialSessionBean();
			// With a config, the grants come from the config credential tables; otherwise they
			// come from the plain ones.
			if (config != null)
				return credentials.getUserConfigOperations(configuration.getServiceConfigurationId(), config, userId, groups);
			return credentials.getUserOperations(configuration.getServiceConfigurationId(), userId, groups);
		} catch (FinderException e) {
			// The credential FinderException goes back to DIFModelException, keeping its cause.
			throw new DIFModelException(e.getMessage(), e.getCause());
		}
	}

	public ServiceConfigurationData getServiceConfiguration(Short provider, Short application, Short media, String service)
			throws FinderException {
		ServiceConfigurationData result;
		try {
			result = find(provider, application, media, service);
		} catch (DIFModelException e) {
			throw Query.finder(e);
		}
		if (result == null)
			throw new FinderException("No service configuration for provider " + provider + ", application " + application + ", media "
					+ media + ", service " + service);
		return result;
	}

	/** The name, or null when the config has none in that language. */
	public String getServiceConfigName(Integer serviceConfigurationId, Short config, String languageId) throws DIFModelException {
		// languageId arrives as text and is parsed to Short before binding.
		return Query.first("SELECT name FROM config WHERE service_configuration_id = ? AND config_id = ? AND language_id = ?",
				rs -> rs.getString(1), serviceConfigurationId, config, Short.valueOf(languageId));
	}

	public ArrayList<ServiceConfigurationData> getServiceConfigurations(String serviceConfigurationId) throws DIFModelException {
		// The text id is parsed to Integer, and the list is empty when no row matches.
		return Query.list(CONFIGURATION + "service_configuration_id = ?", CONFIGURATION_ROW, Integer.valueOf(serviceConfigurationId));
	}
}
