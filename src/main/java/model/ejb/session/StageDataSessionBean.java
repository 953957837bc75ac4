/*
 * Loads one stage's configuration from the database through Query and serves it to callers.
 * initialize must succeed first: it resolves the service configuration, application, stage, config
 * flag and language id that every later query uses as keys. getParameters and getRules query again
 * on each call. getStageMessages reads once and then keeps the map until reload is asked or
 * initialize runs again. remove sets every field back to its state before initialize.
 */
package model.ejb.session;

import java.util.ArrayList;
import java.util.HashMap;

import model.exceptions.DIFModelException;
import model.interfaces.RuleData;
import model.interfaces.StageData;

import pt.digitalis.dif.startup.DIFGeneralConfigurationParameters;

import tasks.BaseDIFContext;

/**
 * The configuration of one stage, read from the tables service_configuration, stage, stage_rule,
 * stage_parameter, stage_message and config.
 */
public class StageDataSessionBean implements StageDataSessionLocal {

	/**
	 * These five fields stay null until initialize has found the service configuration and the
	 * stage.
	 */
	private Short applicationId = null;
	private boolean hasConfig = false;
	private Short languageId = null;
	private Integer serviceConfigurationId = null;
	private String serviceId = null;
	private StageData stageData = null;
	/**
	 * Filled on the first getStageMessages call; initialize sets it back to null.
	 */
	private HashMap<String, String> stageMessages = null;

	public Short getApplicationId() {
		return applicationId;
	}

	public HashMap<String, String> getParameters() throws DIFModelException {
		HashMap<String, String> result = new HashMap<String, String>();
		// With two rows of the same name, the later row overwrites the earlier one in the map.
		for (String[] parameter : Query.list("SELECT name, default_value FROM stage_parameter WHERE service_configuration_id = ? AND stage_id = ?",
				rs -> new String[] { rs.getString(1), rs.getString(2) }, serviceConfigurationId, stageData.getStage()))
			result.put(parameter[0], parameter[1]);
		return result;
	}

	public ArrayList<RuleData> getRules() throws DIFModelException {
		// Needs a successful initialize first; otherwise stageData is null and getStage throws
		// NullPointerException.
		return Query.list("SELECT description FROM stage_rule WHERE service_configuration_id = ? AND stage_id = ?",
				rs -> new RuleData(rs.getString(1)), serviceConfigurationId, stageData.getStage());
	}

	public String getServiceId() {
		return serviceId;
	}

	public StageData getStageData() throws DIFModelException {
		return stageData;
	}

	/**
	 * The messages are read once and kept; reload reads them again.
	 */
	public HashMap<String, String> getStageMessages(boolean reload) throws DIFModelException {
		// reload true forces a new query even when a map is already kept.
		if (stageMessages == null || reload) {
			HashMap<String, String> messages = new HashMap<String, String>();
			for (String[] message : Query.list(
					"SELECT message_id, text FROM stage_message WHERE service_configuration_id = ? AND stage_id = ? AND language_id = ?",
					rs -> new String[] { rs.getString(1), rs.getString(2) }, serviceConfigurationId, stageData.getStage(), languageId))
				messages.put(message[0], message[1]);
			// The field is assigned only after the whole map is built, so a failing query leaves
			// the earlier map in place.
			stageMessages = messages;
		}
		return stageMessages;
	}

	public boolean hasConfig() {
		return hasConfig;
	}

	/**
	 * Finds the service configuration and the stage; DIFModelException names the one that is
	 * missing. The language ISO code is mapped to its id by the setting language.&lt;iso&gt;, an
	 * unknown code to the id of the default language.
	 */
	public void initialize(Short provider, Short application, Short media, String service, Short stage, Short config, String language)
			throws DIFModelException {
		// Only the first matching row is used.
		Object[] configuration = Query.first(
				"SELECT service_configuration_id, application_id FROM service_configuration WHERE provider_id = ? AND application_id = ? AND media_id = ? AND service_id = ?",
				rs -> new Object[] { rs.getInt(1), rs.getShort(2) }, provider, application, media, service);
		if (configuration == null)
			throw new DIFModelException("No service configuration for provider " + provider + ", application " + application + ", media "
					+ media + ", service " + service, null);
		// The casts match the lambda, which boxes getInt to Integer and getShort to Short.
		serviceConfigurationId = (Integer) configuration[0];
		applicationId = (Short) configuration[1];
		serviceId = service;
		// The ids above are already replaced, so a missing stage leaves the bean holding the new
		// configuration with stageData null.
		stageData = Query.first("SELECT business_object, view FROM stage WHERE service_configuration_id = ? AND stage_id = ?",
				rs -> new StageData(stage, rs.getString(1), rs.getString(2)), serviceConfigurationId, stage);
		if (stageData == null)
			throw new DIFModelException("No stage " + stage + " in service " + service, null);
		// A null config gives false without a query; any row found gives true, since the lambda
		// ignores the row's values.
		hasConfig = config != null && Query.first("SELECT 1 FROM config WHERE service_configuration_id = ? AND config_id = ?",
				rs -> Boolean.TRUE, serviceConfigurationId, config) != null;
		// For example, language "pt" reads setting language.pt; if that is absent, the setting for
		// the default language is read instead, and its value must parse as a short.
		String id = BaseDIFContext.getDIFConfiguration().getProperty("language." + language);
		if (id == null)
			id = BaseDIFContext.getDIFConfiguration().getProperty(
					"language." + DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage());
		languageId = Short.valueOf(id);
		// Cleared because the stage or language may have changed, so the next getStageMessages
		// reads again.
		stageMessages = null;
	}

	/**
	 * Drops what the bean holds.
	 */
	public void remove() {
		applicationId = null;
		hasConfig = false;
		languageId = null;
		serviceConfigurationId = null;
		serviceId = null;
		stageData = null;
		stageMessages = null;
	}
}
