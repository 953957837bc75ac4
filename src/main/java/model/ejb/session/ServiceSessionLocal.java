package model.ejb.session;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.FinderException;

import model.exceptions.DIFModelException;
import model.interfaces.ServiceBMPData;
import model.interfaces.ServiceConfigurationData;
import model.interfaces.ServiceConfigurationOperationData;

/**
 * Service configurations, their names and the operations granted on them.
 */
public interface ServiceSessionLocal {

	/** The names of the service configuration in the given language id. */
	ArrayList<ServiceBMPData> getAllServices(String serviceConfigurationId, Short languageId) throws DIFModelException;

	/** The operations of the service (of the config, when given) granted to the user or to any of the groups. */
	List<ServiceConfigurationOperationData> getOperations(Short provider, Short application, Short media, String service, Short stage, Short config, Long userId, ArrayList<Short> groups) throws DIFModelException;

	/** The service configuration of a provider/application/media/service; FinderException when there is none. */
	ServiceConfigurationData getServiceConfiguration(Short provider, Short application, Short media, String service) throws FinderException;

	/** The name of a config of the service configuration in the given language id. */
	String getServiceConfigName(Integer serviceConfigurationId, Short config, String languageId) throws DIFModelException;

	/** The service configuration with this id, as a list of at most one. */
	ArrayList<ServiceConfigurationData> getServiceConfigurations(String serviceConfigurationId) throws DIFModelException;
}
