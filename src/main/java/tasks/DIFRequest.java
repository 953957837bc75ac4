package tasks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import pt.digitalis.dif.controller.interfaces.IDIFSession;
import pt.digitalis.dif.controller.security.managers.ISessionManager;
import pt.digitalis.dif.ioc.DIFIoCRegistry;
import pt.digitalis.dif.startup.DIFGeneralConfigurationParameters;
import pt.digitalis.dif.utils.http.HttpUtils;

import tasks.secure.SecurityMapper;

/**
 * The parameters of a DIF request: the context (provider, application, media, service, stage,
 * config, language) from the control parameters, and the request attributes, which are the
 * other parameters once the security mapper has validated them.
 */
public class DIFRequest {

	/**
	 * Resolved once, when the class loads, and shared by all requests.
	 */
	private static final ISessionManager SESSION_MANAGER = (ISessionManager) DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class);

	private Short application;
	private final HashMap<String, Object> attributes = new HashMap<String, Object>();
	private Short config;
	private Boolean debug;
	private final HttpServletRequest httpRequest;
	private boolean invalidConfig = false;
	private String language;
	private Short media;
	/** The parameters the attributes come from: the HTTP ones, or a redirection's. */
	private Map<String, String[]> parameters;
	private String plugIn;
	private Short provider;
	private DIFRedirection redirector = null;
	private String service;
	private Short stage;

	/**
	 * Parameter names that start and end with an underscore carry the context. They are left out
	 * of the attributes by initializeParameters.
	 */
	public DIFRequest(HttpServletRequest httpRequest, boolean redirection) {
		this.httpRequest = httpRequest;
		this.parameters = httpRequest.getParameterMap();
		provider = getShortParameter("_PR_");
		application = getShortParameter("_AP_");
		media = getShortParameter("_MD_");
		service = getParameter("_SR_");
		stage = getShortParameter("_ST_");
		config = getShortParameter("_CF_");
		// Only the exact, case-sensitive value "true" turns debug on; absent or anything else
		// gives false.
		debug = Boolean.valueOf("true".equals(getParameter("_DEBUG_")));
		plugIn = getParameter("_PLUGIN_");
		language = getParameter("_LG_");
		if (language == null) {
			// The DIF2 session's language, else the default one
			language = getDIF2LanguageISO();
			if (language == null)
				language = DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();
		} else {
			// The chosen language is kept in the DIF2 session for the next requests
			SESSION_MANAGER.createSession(HttpUtils.buildSessionId(httpRequest.getSession())).setLanguage(language);
		}
	}

	public Short getApplication() {
		return application;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Iterator<String> getAttributeNames() {
		return attributes.keySet().iterator();
	}

	public Short getConfig() {
		return config;
	}

	/**
	 * The redirection of this request: when there is none, one to this request's context is made
	 * and set, for the caller to change.
	 */
	public DIFRedirection getDefaultRedirector() {
		if (redirector == null)
			redirector = new DIFRedirection(provider, application, media, service, stage);
		return redirector;
	}

	/**
	 * The language of the DIF2 session, or this request's language when there is none.
	 */
	public String getDIF2LanguageISO() {
		IDIFSession session = SESSION_MANAGER.getSession(HttpUtils.buildSessionId(httpRequest.getSession()));
		// The session's language wins over this request's own language.
		return session != null && session.getLanguage() != null ? session.getLanguage() : language;
	}

	public HttpServletRequest getHTTPRequest() {
		return httpRequest;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * The id of the language of setting language.&lt;iso&gt;.
	 */
	public Short getLanguageId() {
		// Example: language "pt" reads setting language.pt. A missing setting gives null, and a
		// non-numeric one throws NumberFormatException.
		String id = BaseDIFContext.getDIFConfiguration().getProperty("language." + language);
		return id == null ? null : Short.valueOf(id);
	}

	public Short getMedia() {
		return media;
	}

	private String getParameter(String name) {
		String[] values = parameters.get(name);
		// Only the first value of a repeated parameter is used.
		return values == null || values.length == 0 ? null : values[0];
	}

	public String getPlugIn() {
		return plugIn;
	}

	public Short getProvider() {
		return provider;
	}

	public DIFRedirection getRedirector() {
		return redirector;
	}

	public String getService() {
		return service;
	}

	private Short getShortParameter(String name) {
		String value = getParameter(name);
		// An empty value counts as absent. A non-numeric value, or one outside -32768..32767,
		// throws NumberFormatException.
		return value == null || value.length() == 0 ? null : Short.valueOf(value);
	}

	public Short getStage() {
		return stage;
	}

	public String getStringAttribute(String name) {
		Object value = attributes.get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * The login of the HTTP session's user.
	 */
	public String getUserName() {
		// Same session key as the _USER_ login parameter, DIFSessionKeys.USER_NAME_PARAM.
		return (String) httpRequest.getSession().getAttribute(DIFSessionKeys.USER_NAME_PARAM.getKey());
	}

	/**
	 * Sets the attributes: the stage's default parameters, then the parameters that are not
	 * control parameters (_NAME_), nor empty, and that the security mapper accepts for these user details,
	 * with the mapper's secure values.
	 */
	public void initializeParameters(HashMap<String, String> stageParameters, HashMap<String, String> userDetails, SecurityMapper securityMapper) {
		HashMap<String, String[]> params = new HashMap<String, String[]>();
		for (Map.Entry<String, String[]> param : parameters.entrySet()) {
			// The regex must match the whole name. It drops _PR_, _USER_ and even "__", but keeps
			// "a_b_".
			if (!param.getKey().matches("_.*_") && !"".equals(param.getValue()[0]))
				params.put(param.getKey(), param.getValue());
		}
		// The mapper must hold these user details before it validates the parameters.
		securityMapper.setUserDetails(userDetails);
		// Clearing first means a call after performRedirection keeps no attributes from the
		// previous context.
		attributes.clear();
		attributes.putAll(stageParameters);
		// Put last, so a validated value replaces a stage default with the same name.
		attributes.putAll(securityMapper.requestParameterValidation(params));
	}

	public Boolean isDebug() {
		return debug;
	}

	/**
	 * Moves this request to the redirector's context, whose parameters become the source of the
	 * attributes, and clears the redirector.
	 */
	public void performRedirection() {
		provider = redirector.getProvider();
		application = redirector.getApplication();
		media = redirector.getMedia();
		service = redirector.getService();
		stage = redirector.getStage();
		parameters = new HashMap<String, String[]>();
		for (Map.Entry<String, String> param : redirector.getParameters().entrySet())
			parameters.put(param.getKey(), new String[] { param.getValue() });
		redirector = null;
	}

	public void setInvalidConfig(boolean invalidConfig) {
		this.invalidConfig = invalidConfig;
	}

	public void setRedirection(DIFRedirection redirector) {
		this.redirector = redirector;
	}
}
