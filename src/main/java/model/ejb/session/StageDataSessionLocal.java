package model.ejb.session;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.RemoveException;

import model.exceptions.DIFModelException;
import model.interfaces.RuleData;
import model.interfaces.StageData;

/**
 * The configuration of one stage of a service, for one request.
 */
public interface StageDataSessionLocal {

	/** Short application id of the stage's service configuration. */
	Short getApplicationId();

	/** Parameter names of the stage with their default values. */
	HashMap<String, String> getParameters() throws DIFModelException;

	/**
	 * The stage's pipeline rules, read from the database.
	 */
	ArrayList<RuleData> getRules() throws DIFModelException;

	/** Service id (name) of the stage's service configuration. */
	String getServiceId();

	/**
	 * The stage found by initialize, with its business object and view.
	 */
	StageData getStageData() throws DIFModelException;

	/** Message id to text, in the language given to initialize. */
	HashMap<String, String> getStageMessages(boolean reload) throws DIFModelException;

	/** True when the config given to initialize exists for the service configuration. */
	boolean hasConfig();

	/**
	 * Must run before the other methods, since it loads the configuration and stage they read.
	 */
	void initialize(Short provider, Short application, Short media, String service, Short stage, Short config, String language) throws DIFModelException;

	/**
	 * Clears the bean's state. Call initialize again before further use.
	 */
	void remove() throws RemoveException;
}
