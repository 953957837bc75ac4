package tasks;

import controller.exceptions.DIFException;
import controller.exceptions.TaskException;
import controller.plugin.PlugInInterface;
import controller.plugin.PlugInManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import model.ejb.session.StageDataSessionLocal;
import model.ejb.session.StageDataSessionUtil;
import model.exceptions.DIFModelException;

import modules.userpreferences.UserPreferences;
import modules.userpreferences.UserPreferencesException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pt.digitalis.dif.controller.http.WebBrowserInfo;
import pt.digitalis.dif.controller.interfaces.IDIFSession;
import pt.digitalis.dif.controller.security.managers.ISessionManager;
import pt.digitalis.dif.dem.interfaces.IStage;
import pt.digitalis.dif.dem.managers.IDEMManager;
import pt.digitalis.dif.ioc.DIFIoCRegistry;
import pt.digitalis.dif.startup.DIFGeneralConfigurationParameters;
import pt.digitalis.dif.startup.DIFStartupConfiguration;
import pt.digitalis.dif.utils.http.HttpUtils;
import pt.digitalis.log.LogLevel;
import pt.digitalis.utils.common.collections.CaseInsensitiveHashMap;
import pt.digitalis.utils.ldap.exception.LDAPOperationException;

import tasks.cache.DIFUserCache;
import tasks.modules.DIFModules;
import tasks.secure.SecurityMapper;

/**
 * This class will hold all the processing context of the Application Controller
 * transaction or process. This object will travel between tasks in order to
 * execute its business logic
 */
public final class DIFContext extends BaseDIFContext<DIFRequest, TaskContext> {

	protected static final String				AP_SHORTNAME								= "AP";

	protected static final String				BROWSER_INFO								= "BROWSER_INFO";

	public static final String					CONTEXT_KEY_PREFIX							= "difCtx";

	public static String						CONTROLLER_PLUG_IN							= "CTRL_PLUG_IN";

	public static final String					DIF_DEBUG_VIEW_MODE							= "DIF_DEBUG_VIEW_MODE";

	public static String						DIF_RESPONSE								= "DIF_RES";

	public static String						DIF_RULE									= "DIF_RULE";

	public static String						DIF_SESSION									= "DIF_SES";

	/** Key to List temporary user groups within DIF1User. */
	public static String DIF1_USER_TEMPORARY_GROUPS=
			"DIF1_USER_TEMPORARY_GROUPS";

	public static String						HTTP_REQUEST								= "HTTP_REQ";

	public static String						HTTP_RESPONSE								= "HTTP_RES";

	public static final String					INCLUDE_PARAM								= "DIFINCLUDE";

	/**
	 * Key inside the response object map, not in props itself.
	 */
	private static String						INPUT_STREAM_OBJECT_NAME					= "INPUT_STREAM_OBJECT_NAME";

	protected static final String				MD_SHORTNAME								= "MD";

	public static final String					MENU_PARAM									= "DIFMENU";

	public static final String					OUTPUT_FORMAT_CTRL_PARAM					= "_OFORMAT_";

	private static final String				previouslySelectedLanguage					= "";

	public static String						SECURITY_MAPPER								= "SEC_MAPPER";

	protected static final String				SR_SHORTNAME								= "SR";

	/**
	 * Value of the SSO mode session attribute when Single Sign On is active.
	 */
	public static final String					SSO_ACTIVE									= "ACTIVE";

	protected static final String				ST_SHORTNAME								= "ST";

	public static String						STAGE_DATA									= "STAGE_DATA_SES";

	/**
	 * This variable holds the counter object that will be used to increment the
	 * tab index values to be assigned.
	 */
	public static final String					TAB_INDEX_COUNTER							= "TAB_INDEX_COUNTER";

	public static String						TASK_ALERT_OBJ								= "TASK_ALERT_OBJ";

	public static String						TASK_RESPONSE_OBJ							= "TASK_RESPONSE_OBJ";

	public static String						TASK_XML_DOCUMENT							= "TASK_XML_DOM";

	public static final String WAS_INCLUDED_ERROR=
			"WAS_INCLUDED_ERROR";

	public static String						XML_DOCUMENT								= "XML_DOM";

	public static final String					XML_DOM_PREFIX								= "XmlDom";

	/**
	 * Taken from the _OFORMAT_ request parameter, and from the redirector's parameters after a
	 * redirection. It may be null.
	 */
	private String																		outputFormat								= null;

	/**
	 * Storage of all the context objects.
	 */
	private HashMap<String, Object>														props										= null;

	/**
	 * This variable will hold a boolean indicating if the process being
	 * executed is a redirection or an original one.
	 */
	private boolean																		redirectionProcess							= false;

	/**
	 * Interface to query the session storage.
	 */
	private final ISessionManager sessionManager				= 
			(ISessionManager) DIFIoCRegistry.getRegistry().getImplementation(
					ISessionManager.class);

	private CaseInsensitiveHashMap<String>										stageMessages								= new CaseInsensitiveHashMap<String>();

	private String																		storageID									= "";

	private UserPreferencesException userPreferencesException=
			null;

	/**
	 * props must exist before the setters below run. getSession() creates the HTTP session if
	 * there is none.
	 */
	public DIFContext(HttpServletRequest request, HttpServletResponse response) 
	{

		props = new HashMap<String, Object>();
		setOutputFormat(request.getParameter(OUTPUT_FORMAT_CTRL_PARAM));
		setHTTPRequest(request);
		setHTTPResponse(response);
		setStorageID(request.getSession().getId()); // The HTTP session id is used as the storage id

	}

	/**
	 * Stores the given value under the given name, unless the name is one of
	 * the reserved context keys.
	 */
	public void addProperty(String name, String value) {

		// The reserved keys are filled lazily by their getters, which cast the stored value to its
		// own type. Storing a String under one of them is silently ignored to keep those casts
		// valid. A null name throws a NullPointerException.
		if (!name.equals(SECURITY_MAPPER) && !name.equals(XML_DOCUMENT)
				&& !name.equals(DIF_REQUEST) && !name.equals(DIF_SESSION)
				&& !name.equals(DIF_USER) && !name.equals(DIF_RESPONSE)
				&& !name.equals(DIF_TRACE) && !name.equals(DIF_LOG)
				&& !name.equals(DIF_RULE) && !name.equals(CONTROLLER_PLUG_IN)
				&& !name.equals(HTTP_REQUEST) && !name.equals(HTTP_RESPONSE)
				&& !name.equals(STAGE_DATA)) {
			props.put(name, value);
		}

	}

	/**
	 * This method will try to validate the provided old password and then try to
	 * change that password to the new password provided.
	 * 
	 * @param oldPassword
	 * @param newPassword
	 * @throws DIFException
	 *             - Exceptions that can be thrown: - If the old password is
	 *             wrong; - Other exceptions
	 */
	public void changeUserPassword(String oldPassword, String newPassword)
			throws DIFException {

		// If the old password does not match and no exception is thrown, the method returns
		// without changing anything.
		try {

			// Try to access the user account with the old password
			if (DIFModules.identityManager().user().
					getByLoginnameAndPassword(
							getDIFUser().getLogin(), oldPassword) != null) {

				try {

					DIFModules.identityManager().user().
						updatePassword(
								getDIFUser().getId(), newPassword);

				} catch (LDAPOperationException e) {
					// This failure is rethrown as a DIFException, so the outer LDAP catch below
					// does not handle it.
					throw new DIFException(e.getMessage(), e, 0);
				}

				// Change the password in the HTTP session as well
				HttpSession ses = getHTTPRequest().getSession();
				// The session copy must change as well, because getDIFUser and getUserPassword
				// read the password from the HTTP session.
				ses.setAttribute(DIFSessionKeys.PASSWORD_PARAM.getKey(), newPassword);

				// Clean the user cache
				DIFUserCache userCache = new DIFUserCache(getDIFUser().getId());
				userCache.cleanUserCache();

			}

		} catch (LDAPOperationException e) {

			// The lookup by id separates a wrong old password (the user exists) from a missing
			// user.
			try { // Check if the old password is the wrong one

				if (DIFModules.identityManager().user().
						getById(getDIFUser().getId()) != null) {
					throw new DIFException("The old password is wrong!!!", null, 0);
				} else {
					throw new DIFException("The user doesn't exists!!!", null, 0);
				}

			} catch (LDAPOperationException e1) {
				throw new DIFException(e1.getMessage(), null, 0);
			}

		}

	}

	/**
	 * Helper method to build a TaskContext object.
	 * 
	 * @return A TaskContext object for this DIFContext.
	 */
	@Override
	public TaskContext createTaskContext() {
		return new TaskContext(this);
	}

	/**
	 * On any parse failure the stack trace is printed, null is returned and nothing is stored, so
	 * getTaskXMLDocument tries again on its next call.
	 */
	protected Document createTaskXMLDocument() {

		InputSource is = new InputSource(new StringReader(
				"<?xml version = '1.0' encoding = 'ISO-8859-1'?><Output></Output>"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document taskDoc = null;

		try {
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			taskDoc = docBuilder.parse(is);
			props.put(TASK_XML_DOCUMENT, taskDoc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return taskDoc;

	}

	/**
	 * Releases the stage data and clears all the context objects.
	 */
	public void dispose() {

		// The bean is taken out of the map before remove() is called, so a failing remove still
		// leaves the map cleared.
		try {

			StageDataSessionLocal data = (StageDataSessionLocal) props
					.remove(STAGE_DATA);

			if (data != null) {
				data.remove();
			}

		} catch (RemoveException e) {
			;
		}

		props.clear();
	}

	/**
	 * This method will return the list of objects reserved for application
	 * messages alerts.
	 * 
	 * @return ArrayList
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getAlertList() {

		// When no alerts exist, a new list that is not stored is returned, so adding to it has no
		// effect. Use putAlertObject instead.
		ArrayList<String> result = null;

		if (!props.containsKey(TASK_ALERT_OBJ)) {
			result = new ArrayList<String>();
		} else {
			result = (ArrayList<String>) props.get(TASK_ALERT_OBJ);
		}

		return result;

	}

	/**
	 * Returns a WebBrowserInfo object for the browser client that is sending the
	 * http request.
	 * 
	 * @return A WebBrowserInfo object that will hold the client browser data.
	 */
	public WebBrowserInfo getBrowserInfo() {

		WebBrowserInfo browserInfo = new WebBrowserInfo(getHTTPRequest());
		return browserInfo;

	}

	/**
	 * Key for the stage's XML document. With _AP_=1, _MD_=2, _SR_=3 and _ST_=4 it gives
	 * "XmlDom_AP1MD2SR3ST4". A missing parameter is appended as "null".
	 */
	public String getContextDocumentKey() {

		HttpServletRequest httpReq = getHTTPRequest();
		StringBuffer domKey = new StringBuffer(XML_DOM_PREFIX);

		domKey.append("_");
		domKey.append(AP_SHORTNAME);
		domKey.append(httpReq.getParameter("_AP_"));
		domKey.append(MD_SHORTNAME);
		domKey.append(httpReq.getParameter("_MD_"));
		domKey.append(SR_SHORTNAME);
		domKey.append(httpReq.getParameter("_SR_"));
		domKey.append(ST_SHORTNAME);
		domKey.append(httpReq.getParameter("_ST_"));

		return domKey.toString();

	}

	/**
	 * Same layout as getContextDocumentKey with the "difCtx" prefix, for example
	 * "difCtx_AP1MD2SR3ST4".
	 */
	public String getContextKey() {

		HttpServletRequest httpReq = getHTTPRequest();
		StringBuffer domKey = new StringBuffer(CONTEXT_KEY_PREFIX);

		domKey.append("_");
		domKey.append(AP_SHORTNAME);
		domKey.append(httpReq.getParameter("_AP_"));
		domKey.append(MD_SHORTNAME);
		domKey.append(httpReq.getParameter("_MD_"));
		domKey.append(SR_SHORTNAME);
		domKey.append(httpReq.getParameter("_SR_"));
		domKey.append(ST_SHORTNAME);
		domKey.append(httpReq.getParameter("_ST_"));

		return domKey.toString();

	}

	/**
	 * This method will return the plug in interface provided by the application
	 * for execution on the controller.
	 * 
	 * @return PlugInInterface
	 */
	public PlugInInterface getControllerPlugIn() {

		PlugInInterface plugIn = null;

		// A missing plug-in is not cached, so the lookup is repeated on every call. The context is
		// set before the plug-in is cached.
		if (!props.containsKey(CONTROLLER_PLUG_IN)) {

			String plugInKey = getDIFRequest().getPlugIn();

			if (plugInKey != null) {
				plugIn = PlugInManager.getManager().getPlugIn(plugInKey);
				if (plugIn != null) {
					plugIn.setContext(this);
				}
			}

			if (plugIn != null) {
				props.put(CONTROLLER_PLUG_IN, plugIn);
			}

		} else {
			plugIn = (PlugInInterface) props.get(CONTROLLER_PLUG_IN);
		}

		return plugIn;

	}

	/**
	 * This method will get the object storing all the log entries executed
	 * 
	 * @return DIFLogInterface
	 * @throws DIFException
	 *             - Exceptions that can be thrown: - No stage configuration
	 *             exception; - Other exceptions.
	 */
	public DIFLogInterface getDIFLog() throws DIFException {

		DIFLog difLog = null;

		if (!props.containsKey(DIF_LOG)) {

			difLog = new DIFLog(getDIFUser().getLogin(), getStage());
			props.put(DIF_LOG, difLog);

		} else {
			difLog = (DIFLog) props.get(DIF_LOG);
		}

		return difLog;

	}

	/**
	 * This method will retrieve the stored DIF request object
	 * 
	 * @return DIFRequest
	 */
	public DIFRequest getDIFRequest() {

		DIFRequest difReq = null;

		// The request is stored before its parameters are initialised because getDIFUser, getStage
		// and getSecurityMapper all call back into this method; once stored, those calls return it
		// instead of building another one. If initialisation fails, the partly initialised request
		// stays cached and is returned from then on.
		if (!props.containsKey(DIF_REQUEST)) {

			try {

				difReq = new DIFRequest(getHTTPRequest(),
						isRedirectionProcess());
				props.put(DIF_REQUEST, difReq);

				HashMap<String, String> userDetails;
				if (getDIFUser() != null) {
					userDetails = getDIFUser().getUserDetails();
				} else {
					userDetails = new HashMap<String, String>();
				}

				difReq.initializeParameters(getStage().getParameters(),
						userDetails, getSecurityMapper());

			} catch (DIFException e) {
				e.printStackTrace();
			} catch (DIFModelException e) {
				e.printStackTrace();
			}

		} else {
			difReq = (DIFRequest) props.get(DIF_REQUEST);
		}

		return difReq;

	}

	/**
	 * This method will retrieve the stored DIF response object
	 * 
	 * @return DIFResponse
	 */
	public DIFResponse getDIFResponse() {

		DIFResponse difRes = null;

		if (!props.containsKey(DIF_RESPONSE)) {

			try {

				// A DIFException here is rethrown unchecked as a TaskException.
				difRes = new DIFResponse(this, getDIFRequest().isDebug());

				props.put(DIF_RESPONSE, difRes);

			} catch (DIFException e) {
				throw new TaskException(e.getMessage(), e);
			}

		} else {
			difRes = (DIFResponse) props.get(DIF_RESPONSE);
		}

		return difRes;

	}

	/**
	 * This method will get the object storing all the rules for the current
	 * service
	 * 
	 * @return DIFRules
	 */
	public DIFRules getDIFRules() {

		DIFRules difRule = null;

		if (!props.containsKey(DIF_RULE)) {

			// A failure leaves nothing cached and returns null, so the next call tries again.
			try {
				difRule = new DIFRules(getStage());
				props.put(DIF_RULE, difRule);

			} catch (DIFException e) {
			}

		} else {
			difRule = (DIFRules) props.get(DIF_RULE);
		}

		return difRule;

	}

	/**
	 * This method will retrieve the stored DIF session object
	 * 
	 * @return DIFSession
	 */
	public DIFSession getDIFSession() {

		DIFSession difSes = null;

		if (!props.containsKey(DIF_SESSION)) {

			try {

				// Stored before the security mapper is attached. On failure null is returned and
				// nothing is cached.
				difSes = new DIFSession(getDIFRequest());
				props.put(DIF_SESSION, difSes);

				SecurityMapper securityMapper = getSecurityMapper();
				if (securityMapper != null)
					difSes.setSecurityMapper(securityMapper);

			} catch (DIFException e1) {
				e1.printStackTrace();
			}

		} else {
			difSes = (DIFSession) props.get(DIF_SESSION);
		}

		return difSes;

	}

	/**
	 * This method will get the object storing all the trace entries executed
	 * 
	 * @return DIFTrace
	 */
	public DIFTrace getDIFTrace() {

		DIFTrace difTrace = null;

		if (!props.containsKey(DIF_TRACE)) {

			// The trace level follows the log level: TRACE 5, DEBUG 4, INFO 3, WARN 2, ERROR 1,
			// FATAL 0. Any other level gets 3, the same as INFO.
			final int traceLvl;

			LogLevel logLevel = DIFStartupConfiguration.getLogLevel();
			if (logLevel.equals(LogLevel.DEBUG)) {
				traceLvl = 4;
			} else if (logLevel.equals(LogLevel.ERROR)) {
				traceLvl = 1;
			} else if (logLevel.equals(LogLevel.FATAL)) {
				traceLvl = 0;
			} else if (logLevel.equals(LogLevel.INFO)) {
				traceLvl = 3;
			} else if (logLevel.equals(LogLevel.TRACE)) {
				traceLvl = 5;
			} else if (logLevel.equals(LogLevel.WARN)) {
				traceLvl = 2;
			} else {
				traceLvl = 3;
			}

			difTrace = new DIFTrace(traceLvl, null,
					getDIFConfiguration().getProperty("trace.dir"));
			props.put(DIF_TRACE, difTrace);

		} else {
			difTrace = (DIFTrace) props.get(DIF_TRACE);
		}

		return difTrace;

	}

	/**
	 * This method will retrieve the stored DIF user
	 * 
	 * @return DIFUserInterface
	 */
	public DIFUserInterface getDIFUser() {
		
		DIFUser user = null;
		
		// getTemporaryGroups and the preferences lookup both call getDIFRequest, which can call
		// back into this method before DIF_USER is stored. If a DIFException is thrown, nothing is
		// cached, null is returned and the next call tries again.
		if (!props.containsKey(DIF_USER)) 
		{
			try {
				HttpSession httpSession = getHTTPRequest().getSession();
				
				if (!DIFModules.authenticationModule()
						.getAuthenticationService().isSingleSignOn()) {
					
					String login = (String) httpSession.getAttribute(
								DIFSessionKeys.USER_NAME_PARAM.getKey());
					String password = (String) httpSession.getAttribute(
								DIFSessionKeys.PASSWORD_PARAM.getKey());
					String ssoMode = (String) httpSession.getAttribute(
							DIFSessionKeys.SSO_MODE.getKey());
					
					// When the session marks Single Sign On as active, the user is built from the
					// login alone, without the stored password.
					if (SSO_ACTIVE.equals(ssoMode)) {
						user = new DIFUser(login, getTemporaryGroups());
					} else {
						user = new DIFUser(login, password, getTemporaryGroups());
					}
					
				} else {
					
					user = new DIFUser(
							DIFModules.authenticationModule()
							.getAuthenticationService()
							.getUserName(
									httpSession), getTemporaryGroups());
					
				}
				
				// Preferences are loaded only for a non-empty login. A failure is kept in
				// userPreferencesException and the user is still cached without preferences.
				if (user.getLogin() != null && !"".equals(user.getLogin())) {
					try {
						UserPreferences preferences = DIFPreferences
								.getUserPreferences(getDIFRequest(), user,
										getHTTPResponse());
						user.setUserPreferences(preferences);
					} catch (UserPreferencesException ex) {
						ex.printStackTrace();
						userPreferencesException = ex;
					}
				}
				
				props.put(DIF_USER, user);
				
			} catch (DIFException e) {
				e.printStackTrace();
			}
		}
		
		return (DIFUserInterface) props.get(DIF_USER);
		
	}
	
	/**
	 * This always replaces the cached user. If building fails, the user cached before (or null) is
	 * returned.
	 */
	public DIFUserInterface getDIFUserByLogin(String login) {
		
		DIFUser user = null;

		try 
		{		
			user = new DIFUser(login, getTemporaryGroups());
			props.put(DIF_USER, user);
		}
		catch (DIFException e) {
			e.printStackTrace();
		}

		return (DIFUser) props.get(DIF_USER);
		
	}
	
	

	/**
	 * This method will retrieve the stored HTTP request object
	 * 
	 * @return HttpServletRequest
	 */
	public HttpServletRequest getHTTPRequest() {
		return (HttpServletRequest) props.get(HTTP_REQUEST);
	}

	/**
	 * This method will retrieve the stored HTTP response object
	 * 
	 * @return HttpServletResponse
	 */
	public HttpServletResponse getHTTPResponse() {
		return (HttpServletResponse) props.get(HTTP_RESPONSE);
	}

	public InputStream getInputStreamResponse() {
		return (InputStream) getResponseObject(INPUT_STREAM_OBJECT_NAME);
	}

	/**
	 * This method will get the application output format that will be produced
	 * by the application controller.
	 * 
	 * @return the output format
	 */
	public String getOutputFormat() {
		return outputFormat;
	}

	/**
	 * This method will get the object stored with the name provided
	 * 
	 * @param name
	 *            - Key to get the property
	 * @return Object
	 */
	public Object getProperty(String name) throws DIFException {

		// Reserved keys go through their lazy getters, and STAGE_DATA returns the stage data bean.
		// Other names are read straight from the map.
		if (name.equals(SECURITY_MAPPER)) {
			return getSecurityMapper();
		} else if (name.equals(XML_DOCUMENT)) {
			return getXMLDocument();
		} else if (name.equals(DIF_REQUEST)) {
			return getDIFRequest();
		} else if (name.equals(DIF_SESSION)) {
			return getDIFSession();
		} else if (name.equals(DIF_USER)) {
			return getDIFUser();
		} else if (name.equals(DIF_RESPONSE)) {
			return getDIFResponse();
		} else if (name.equals(DIF_TRACE)) {
			return getDIFTrace();
		} else if (name.equals(DIF_LOG)) {
			return getDIFLog();
		} else if (name.equals(DIF_RULE)) {
			return getDIFRules();
		} else if (name.equals(CONTROLLER_PLUG_IN)) {
			return getControllerPlugIn();
		} else if (name.equals(HTTP_REQUEST)) {
			return getHTTPRequest();
		} else if (name.equals(HTTP_RESPONSE)) {
			return getHTTPResponse();
		} else if (name.equals(STAGE_DATA)) {
			return getStage();
		} else {
			return props.get(name);
		}

	}

	/**
	 * Returns the redirection object containing parameters describing the
	 * transfer of the application control from this context to another
	 * application.
	 * 
	 * @return DIFRedirection object or null if no redirection is required in
	 *         this context.
	 */
	public DIFRedirection getRedirector() {
		return getDIFRequest().getRedirector();
	}

	/**
	 * This method will return the list of objects reserved for application
	 * response values.
	 * 
	 * @return HashMap<String ,Object >
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getResponseList() {

		HashMap<String, Object> result = null;

		// As with getAlertList, the map returned when none exists is not stored.
		if (!props.containsKey(TASK_RESPONSE_OBJ)) {
			result = new HashMap<String, Object>();
		} else {
			result = (HashMap<String, Object>) props.get(TASK_RESPONSE_OBJ);
		}

		return result;

	}

	/**
	 * This method will return the object stored with this id.
	 * 
	 * @param id
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
	public Object getResponseObject(String id) {

		// The empty map default makes a missing response store return null instead of failing.
		Object result = new HashMap<String, Object>();

		if (props.containsKey(TASK_RESPONSE_OBJ)) {
			result = props.get(TASK_RESPONSE_OBJ);
		}

		return ((HashMap<String, Object>) result).get(id);

	}

	/**
	 * This method will retrieve the reserved manager to handle security
	 * validations of the context objects
	 * 
	 * @return SecurityMapper
	 */
	public SecurityMapper getSecurityMapper() {
		return getSecurityMapper(false);
	}

	public SecurityMapper getSecurityMapper(boolean reload) {

		SecurityMapper securityMapper = null;

		if (!props.containsKey(SECURITY_MAPPER)) {

			DIFRequest difRequest = getDIFRequest();
			HashMap<String, String> userDetails = new HashMap<String, String>();

			// If the user details cannot be read, the mapper is built with an empty map.
			if (getDIFUser() != null) {
				try {
					userDetails = getDIFUser().getUserDetails();
				} catch (DIFException e) {
				}
			}

			securityMapper = SecurityMapper
					.getSecurityMapper(getStorageID(), difRequest.getProvider(),
							difRequest.getApplication(), difRequest.getService(),
							userDetails);

			props.put(SECURITY_MAPPER, securityMapper);

		} else {

			securityMapper = (SecurityMapper) props.get(SECURITY_MAPPER);

			// reload matters only for a cached mapper, because a newly built one already has the
			// current user details. If the details cannot be read, an empty map is used.
			if (reload == true) {

				if (getDIFUser() != null) {
					try {
						securityMapper.setUserDetails(getDIFUser()
								.getUserDetails());
					} catch (DIFException e) {
						securityMapper.setUserDetails(new HashMap<String, String>());
					}
				} else {
					securityMapper.setUserDetails(new HashMap<String, String>());
				}
			}
		}

		return securityMapper;

	}

	/**
	 * Creates and initializes the stage data for the current request and loads
	 * the stage messages.
	 */
	public StageDataSessionLocal getStage() throws DIFException {

		StageDataSessionLocal stageDataSes = null;

		// Built once per context: it creates the stage data bean, loads the stage messages into
		// stageMessages and caches the bean under STAGE_DATA. Every failure is rethrown as a
		// DIFException with code 5.
		if (!props.containsKey(STAGE_DATA)) {

			DIFRequest request = getDIFRequest();

			try {

				stageDataSes = StageDataSessionUtil.getLocalHome().create();
				stageDataSes.initialize(request.getProvider(), 
						request.getApplication(), 
						request.getMedia(),
						request.getService(), 
						request.getStage(), 
						request.getConfig(), 
						request.getLanguage());

				IDIFSession dif2Session = sessionManager.getSession(
						HttpUtils.buildSessionId(request.getHTTPRequest().getSession()));

				// The language comes from the session manager's session, or from the configured
				// default language when there is none. Any non-empty language forces
				// getStageMessages to reload.
				String language = "";

				if (dif2Session == null) {
					language = DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();
				} else {
					language = dif2Session.getLanguage();
				}
				
				boolean languageChanged = !("".equals(language));

				// Only the part after the last dot is kept, so "x.y.Sample" looks up the stage
				// "SampleMessages". A null business object looks up "nullMessages".
				String stageName = null;
				String stageFullName = stageDataSes.getStageData().getBusinessObject();

				// Keep the last segment of the business object name
				if (stageFullName != null) {
					String[] parse = stageFullName.split("\\.");
					for (String name : parse) {
						stageName = name;
					}
				}

				IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry()
						.getImplementation(IDEMManager.class);
				IStage stage = demManager.getStage(stageName + "Messages");

				// On this branch the messages are merged into the map without clearing it first,
				// so keys from an earlier load remain.
				if (stage != null) {
					stageMessages.putAll(stage.getMessagesForLanguage(language));
				} else {

					// Later putAll calls override earlier ones: first the stage data messages,
					// then the "pt" file, then the file for the current language.
					stageMessages.clear();

					stageMessages.putAll(stageDataSes.getStageMessages(isInDevelopementMode() || languageChanged));
					stageMessages.putAll(DIFMessages
							.getStageMessagesFromFile(request.getProvider(), request
									.getApplication(), request.getMedia(), request
									.getService(), request.getStage(), isInDevelopementMode(), "pt"));

					if (!("pt".equals(language))) {
						stageMessages.putAll(DIFMessages
								.getStageMessagesFromFile(request.getProvider(), request
										.getApplication(), request.getMedia(), request
										.getService(), request.getStage(), isInDevelopementMode(), language));
					}
				}

				props.put(STAGE_DATA, stageDataSes);

				// Signal the user if there is an invalid configuration
				request.setInvalidConfig(
						(request.getConfig() != null) && !stageDataSes.hasConfig());

			} catch (CreateException e) {
				throw new DIFException(e.getMessage(), e, 5);
			} catch (NamingException e) {
				throw new DIFException(e.getMessage(), e, 5);
			} catch (DIFModelException e) {

				// Only the cause of the model exception is kept, not the model exception itself.
				throw new DIFException(
						e.getMessage(), e.getCause(), 5);

			}

		} else {
			stageDataSes = (StageDataSessionLocal) props.get(STAGE_DATA);
		}

		return stageDataSes;

	}

	public CaseInsensitiveHashMap<String> getStageMessages() {
		return stageMessages;
	}

	public String getStorageID() {
		return storageID;
	}
	
	/**
	 * This helper method will return the TaskContext object for this context.
	 * To accomplish this it first tries to recover the TaskContext stored in
	 * this context and if there isn't one such stored object it will create one
	 * and store it in this context.
	 */
	@Override
	public TaskContext getTaskContext() {

		TaskContext taskContext = null;

		if (!props.containsKey(TASK_CONTEXT)) {

			taskContext = createTaskContext();
			props.put(TASK_CONTEXT, taskContext);

		} else {
			taskContext = (TaskContext) props.get(TASK_CONTEXT);
		}

		return taskContext;

	}

	/**
	 * This method will return the task xml stored
	 * 
	 * @return Document
	 */
	public Document getTaskXMLDocument() {

		if (!props.containsKey(TASK_XML_DOCUMENT)) {
			createTaskXMLDocument();
		}

		return (Document) props.get(TASK_XML_DOCUMENT);

	}

	/**
	 * Helper method to get the temporary user groups stored in the DIF session.
	 * 
	 * @return The temporary groups, or null if there is no session.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getTemporaryGroups() {

		// Null when the session manager has no session for this HTTP session or no groups are
		// stored.
		List<String> result = null;

		IDIFSession session = sessionManager.getSession(
				HttpUtils.buildSessionId(getDIFRequest().getHTTPRequest()
						.getSession()));
		if (session != null) {
			result = (List<String>) session
					.getAttribute(DIF1_USER_TEMPORARY_GROUPS);
		}

		return result;

	}

	/**
	 * Retrieves the password for this user
	 * 
	 * @return User password
	 */
	public String getUserPassword() {

		HttpSession ses = getHTTPRequest().getSession();

		// This value is kept in step by changeUserPassword and inicializeUserInContext.
		return (String) ses.getAttribute(DIFSessionKeys.PASSWORD_PARAM.getKey());

	}

	/**
	 * This method will get the document stored in this DIFContext interface
	 * 
	 * @return Document
	 */
	public Document getXMLDocument() {
		return getDIFResponse().getXmlDom();
	}

	/**
	 * Replaces the cached user with one built from the login alone. The preferences refresh below
	 * then works on that user.
	 */
	public void inicializeUserInContext(String newLogin) throws LDAPOperationException, DIFException {
		
		DIFUserInterface userInterface = getDIFUserByLogin(newLogin);
		try {
			DIFPreferences.resfreshUserPreferences(
					getDIFRequest(), getDIFSession(), getDIFUser(), getHTTPResponse());		
			
		} catch (UserPreferencesException ex) {
			throw new LDAPOperationException(ex);
		}

		if (userInterface != null) {
			DIFUserCache userCache = new DIFUserCache(userInterface.getId());
			userCache.cleanUserCache();
		}
		// Dropping the request and user makes the next access rebuild both from the current
		// session.
		props.remove(DIF_REQUEST);
		props.remove(DIF_USER);
	}
	
	/**
	 * This method will given the parameters available and (if
	 * existing) the SSo object re-initialize the request DIF request data.
	 * 
	 * @throws LDAPOperationException
	 */
	public void inicializeUserInContext(String newLogin, String newPassword)
			throws LDAPOperationException, DIFException {
		
		HttpSession httpSession = getHTTPRequest().getSession();
		
		// Written first so that the user rebuilt after DIF_USER is removed reads the new login and
		// password from the session.
		httpSession.setAttribute(DIFSessionKeys.USER_NAME_PARAM.getKey(), newLogin);
		httpSession.setAttribute(DIFSessionKeys.PASSWORD_PARAM.getKey(), newPassword);
		
		try {
			DIFPreferences.resfreshUserPreferences(
					getDIFRequest(), getDIFSession(), getDIFUser(), getHTTPResponse());		
			
		} catch (UserPreferencesException ex) {
			throw new LDAPOperationException(ex);
		}

		if (getDIFUser() != null) {
			DIFUserCache userCache = new DIFUserCache(getDIFUser().getId());
			userCache.cleanUserCache();
		}
		props.remove(DIF_REQUEST);
		props.remove(DIF_USER);
	}

	/**
	 * This method will return information as to whether or not this request is a
	 * redirection process.
	 * 
	 * @return boolean
	 */
	private boolean isRedirectionProcess() {
		return redirectionProcess;
	}

	/**
	 * This method will add a new alert object
	 * 
	 * @param id
	 */
	@SuppressWarnings("unchecked")
	public void putAlertObject(String id) {

		ArrayList<String> result;

		if (!props.containsKey(TASK_ALERT_OBJ)) {
			result = new ArrayList<String>();
			props.put(TASK_ALERT_OBJ, result);
		} else {
			result = (ArrayList<String>) props.get(TASK_ALERT_OBJ);
		}

		result.add(id);

		props.put(TASK_ALERT_OBJ, result);

	}

	public void putInputStreamResponse(InputStream stream) {
		putResponseObject(INPUT_STREAM_OBJECT_NAME, stream);
	}

	/**
	 * This method will put the object to be returned as response
	 * 
	 * @param id
	 *            - ID of reference for the object
	 * @param responseObject
	 *            - Object to return
	 */
	@SuppressWarnings("unchecked")
	public void putResponseObject(String id, Object responseObject) {

		HashMap<String, Object> result = null;

		if (!props.containsKey(TASK_RESPONSE_OBJ)) {
			result = new HashMap<String, Object>();
			props.put(TASK_RESPONSE_OBJ, result);
		} else {
			result = (HashMap<String, Object>) props.get(TASK_RESPONSE_OBJ);
		}

		result.put(id, responseObject);
		props.put(TASK_RESPONSE_OBJ, result);

	}

	/**
	 * This method will clear all the objects resulting from a transaction run so
	 * that the next one be executed within the same context.
	 * <p>
	 * The method works by removing the security mapper object from the internal
	 * storage table.
	 * <p>
	 * Then it removes all the storage objects constructed during a controller
	 * processing: <code>DIFResponse</code>, <code>DIFRules</code>,
	 * <code>DIFLog</code>.
	 * <p>
	 * Then it cleans up the session, user and stage objects and re-initializes
	 * the request parameters in the new context provided by the redirection.
	 * 
	 * @throws DIFException
	 */
	public void redirectionReset() throws DIFException {

		// Remove the old security mapper from the context storage
		SecurityMapper securityMapper = (SecurityMapper) props.remove(SECURITY_MAPPER);

		// Clear the current processing information before the redirected process
		securityMapper.processFinished(true);

		// DIF_REQUEST, HTTP_REQUEST, HTTP_RESPONSE, DIF_TRACE and TASK_CONTEXT are kept across the
		// redirection. Everything else is rebuilt lazily from the redirected request.
		props.remove(XML_DOCUMENT);
		props.remove(TASK_XML_DOCUMENT);
		props.remove(TASK_RESPONSE_OBJ);
		props.remove(TASK_ALERT_OBJ);
		props.remove(DIF_SESSION);
		props.remove(DIF_USER);
		props.remove(DIF_RESPONSE);
		props.remove(DIF_LOG);
		props.remove(DIF_RULE);
		props.remove(CONTROLLER_PLUG_IN);

		// Removing the stage data
		try {
			((StageDataSessionLocal) props.remove(STAGE_DATA)).remove();
		} catch (Exception e) {
		}

		// Set the output format parameter to the new format.
		setOutputFormat(getDIFRequest().getRedirector().getParameters()
				.get(OUTPUT_FORMAT_CTRL_PARAM));

		// Signal the request that it must perform a new
		// redirection due to the one detected in the context.
		getDIFRequest().performRedirection();

		// Register the new parameters for this redirection override
		try {
			// getStage, getDIFUser and getSecurityMapper run here for the first time since the
			// reset, so they rebuild from the redirected request.
			getDIFRequest().initializeParameters(
					getStage().getParameters(),
					getDIFUser().getUserDetails(),
					getSecurityMapper());
		} catch (DIFException e) {
			// A stage that is not configured is reported by the controller's next run
			e.printStackTrace();
		} catch (DIFModelException e) {
			throw new DIFException(e.getMessage(), e, 5);
		}

		// Set last, so a later getDIFRequest rebuild is created as a redirection.
		setRedirectionProcess(true);

	}

	/**
	 * getDIFLog casts the stored value to DIFLog, so any other DIFLogInterface implementation
	 * stored here makes getDIFLog fail.
	 */
	@Override
	public void setDIFLog(DIFLogInterface trace) {
		props.put(DIF_LOG, trace);
	}

	/**
	 * This method will store the HTTP request object in the HashMap
	 * 
	 * @param req
	 */
	protected void setHTTPRequest(HttpServletRequest req) {
		props.put(HTTP_REQUEST, req);
	}

	/**
	 * This method will store the HTTP response object in the HashMap
	 * 
	 * @param res
	 */
	protected void setHTTPResponse(HttpServletResponse res) {
		props.put(HTTP_RESPONSE, res);
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * This method will set the type of process that is being performed.
	 * 
	 * @param flag
	 *            - True to indicate that it is a redirection process.
	 */
	private void setRedirectionProcess(boolean flag) {
		redirectionProcess = flag;
	}

	private void setStageMessages(
			CaseInsensitiveHashMap<String> stageMessages) {
		this.stageMessages = stageMessages;
	}

	private void setStorageID(String storageID) {
		this.storageID = storageID;
	}
	
	/**
	 * Null unless loading preferences failed in getDIFUser. A later success does not reset it.
	 */
	public UserPreferencesException userPreferencesException(){
		return userPreferencesException;
	}
}
