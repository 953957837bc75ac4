package tasks;

import controller.exceptions.DIFException;
import controller.history.History;
import controller.sso.DIF1SSOSessionInfo;

import pt.digitalis.dif.controller.interfaces.IDIFSession;
import pt.digitalis.dif.controller.interfaces.IPrivateDIFSession;
import pt.digitalis.dif.controller.security.managers.ISessionManager;
import pt.digitalis.dif.ioc.DIFIoCRegistry;
import pt.digitalis.dif.utils.http.HttpUtils;

import tasks.secure.SecurityMapper;
import tasks.sessiondefinition.SessionKey;

/**
 * Session context of a DIF request.
 * Holds the current DIFRequest, the id of the HTTP session, the associated DIF2 session and gives access to the
 * values kept in the security mapper, scoped by provider, application, media and service.
 * 
 */
public class DIFSession implements DIFSessionInterface {

    /**
     * Looked up once, when the class loads. If the registry has no implementation, class
     * initialisation fails.
     */
    private static final ISessionManager SESSION_MANAGER = (ISessionManager) DIFIoCRegistry.getRegistry().getImplementation(
            ISessionManager.class);

    private IDIFSession dif2Session = null;
    private final DIFRequest difRequest;
    private boolean reloadUserData;
    private SecurityMapper securityMapper;
    private String session;
    private boolean valid;

    /**
     * Creates the session context for the HTTP session of the given request and registers the corresponding
     * DIF2 session in the session manager.
     */
    public DIFSession(DIFRequest difRequest) throws DIFException {

        this.difRequest = difRequest;
        this.session = null;
        this.valid = true;
        this.reloadUserData = false;

        // Creates the DIF2 session from the HTTP session, which getSession creates if it does not
        // exist. The stored session id is that HTTP session's own id.
        this.dif2Session = SESSION_MANAGER.createSession(HttpUtils.buildSessionId(this.difRequest.getHTTPRequest().getSession()));
        this.setSession(this.difRequest.getHTTPRequest().getSession().getId());
    }

    /**
     * Registers the executed service in the navigation history
     * with the necessary parameters to allow the return to this point in future executions
     * 
     * @param callback
     * @param serviceName
     */
    public void addCallback(String callback, String serviceName) {
        // securityMapper must be set through setSecurityMapper before this call, because nothing
        // here guards against it being null.
        History history = (History) securityMapper.retreave(DIFSessionKeys.HISTORY_KEY.getKey());
        // The homepage attribute resets navigation history. The new History is stored both in the
        // mapper and in the HTTP session under the same key.
        if (history == null || ("true").equals(difRequest.getHTTPRequest().getAttribute("homepage"))) {
            history = new History();
            securityMapper.store(DIFSessionKeys.HISTORY_KEY.getKey(), history);

            difRequest.getHTTPRequest().getSession().setAttribute(DIFSessionKeys.HISTORY_KEY.getKey(), history);
        }

        try {
            // The history is initialised even when no callback is given.
            if (callback == null || callback.length() == 0) {
                return;
            }

            boolean stopPoint;
            // "C" records a plain step and "S" records a stop point. Any other value leaves the
            // history unchanged.
            if (callback.equals("C")) {
                stopPoint = false;
            } else if (callback.equals("S")) {
                stopPoint = true;
            } else {
                return;
            }
            history.forward(serviceName, stopPoint, difRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void forceKeepAlive() {
        ((IPrivateDIFSession) dif2Session).forceKeepAlive();
    }

    @Deprecated
    public DIFRedirection getDefaultRedirection() {
        return this.difRequest.getDefaultRedirector();
    }

    public DIFRequest getDIFRequest() {
        return this.difRequest;
    }

    public History getHistory() {
        return (History) securityMapper.retreave(DIFSessionKeys.HISTORY_KEY.getKey());
    }

    public String getSession() {
        return session;
    }

    /**
     * Return a value stored in the configured stage for the configured service
     * 
     * @param <T>
     * @param key
     * @return the stored value
     */
    public <T> T getValue(SessionKey<T> key) {
        DIFRequest req = getDIFRequest();
        // Values are scoped by provider, application, media and service, so the same key read
        // under another service returns a different entry or null.
        return (T) securityMapper.retreave(key.contextKey(req.getProvider(), req.getApplication(), req.getMedia(), req.getService()));
    }

    public boolean hasTimedOut() {
        // Expired when it has timed out or is only pending removal in the DIF2 session.
        return this.dif2Session.hasTimedOut() || this.dif2Session.isMarkedForRemoval();
    }

    public void invalidateSession() {
        this.difRequest.getHTTPRequest().getSession().invalidate();
    }

    public boolean isReloadUserData() {
        return reloadUserData;
    }

    public boolean isValid() {
        return this.valid;
    }

    /**
     * Store a value being accessed in the provider, application and service level 
     * 
     * @param <T>
     * @param key
     * @param value
     */
    public <T> boolean putValue(SessionKey<T> key, T value) {

        if (key == null)
            return false;

        DIFRequest req = getDIFRequest();
        securityMapper.store(key.contextKey(req.getProvider(), req.getApplication(), req.getMedia(), req.getService()), value);

        return true;
    }

    /**
     * Remove an object key from the storage
     * 
     * @param <T>
     * @param key
     * @return false if the key is null, true otherwise
     */
    public <T> boolean removeValue(SessionKey<T> key) {

        if (key == null)
            return false;

        DIFRequest req = getDIFRequest();
        securityMapper.remove(key.contextKey(req.getProvider(), req.getApplication(), req.getMedia(), req.getService()));

        return true;
    }

    /**
     * Removes all values stored for the current session, marks the process as finished and
     * stores a DIF1 single sign-on logout in the HTTP session.
     * 
     */
    public void resetSession() {
        // Removes every stored key, not only those of the current service.
        securityMapper.removeAll(securityMapper.getAllParameterKeys());
        securityMapper.processFinished(true);

        DIF1SSOSessionInfo dif1SSOLogout = new DIF1SSOSessionInfo();
        dif1SSOLogout.setAction(DIF1SSOSessionInfo.SSOAction.LOGOUT);
        // This attribute tells the DIF1 single sign-on handling to log the user out of
        // "dif1System".
        dif1SSOLogout.setSystem("dif1System");
        difRequest.getHTTPRequest().getSession().setAttribute("dif1SSO", dif1SSOLogout);
    }

    /**
     * Sets the redirection of the current DIF Request
     * 
     * @param outside
     * @param outsideUrl
     * @deprecated
     */
    @Deprecated
    public void setRedirect(boolean outside, String outsideUrl) {
        // The outside flag is ignored. The URL is always treated as external and sent by POST.
        DIFRedirection redir = getDefaultRedirection();
        redir.setOutterURL(true);
        redir.setUrl(outsideUrl);
        redir.setPostMethod(true);
    }

    /**
     * Sets the redirection of the current DIF Request
     * 
     * @param outside
     * @param outsideUrl
     * @deprecated
     */
    @Deprecated
    public void setRedirect(boolean outside, String outsideUrl, boolean post) {
        // The outside flag is ignored here too; only post changes the method.
        DIFRedirection redir = getDefaultRedirection();
        redir.setOutterURL(true);
        redir.setUrl(outsideUrl);
        redir.setPostMethod(post);
    }

    /**
     * Sets the redirection of the current DIF Request
     * 
     * @param redir
     * @deprecated
     */
    @Deprecated
    public void setRedirection(DIFRedirection redir) {
        this.difRequest.setRedirection(redir);
    }

    public void setReloadUserData(boolean reloadUserData) {
        this.reloadUserData = reloadUserData;
    }

    public void setSecurityMapper(SecurityMapper securityMapper) {
        this.securityMapper = securityMapper;
    }

    public void setSession(String sessionId) {
        this.session = sessionId;
    }

    public void setValid(boolean isValid) {
        this.valid = isValid;
    }

    /**
     * Undo the add callback store in the current request
     *
     */
    public void undoAddCallBack() {
        // getHistory returns null if no history has been stored yet, which causes a
        // NullPointerException here.
        getHistory().undoAddCallBack(this.getDIFRequest());
    }
}
// End class declaration
