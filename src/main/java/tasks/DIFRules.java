/*
 * Turns the rule list of a stage into six boolean flags that tell which request steps apply. The
 * constructor loads the rules once through initialize, and callers then read the flags through the
 * isHas getters. disableAuthorize can clear the authorize flag afterwards.
 */
package tasks;

import controller.exceptions.DIFException;

import java.util.ArrayList;

import model.ejb.session.StageDataSessionLocal;
import model.exceptions.DIFModelException;
import model.interfaces.RuleData;

public class DIFRules implements DIFRulesInterface {

    /**
     * Matching against these constants is exact and case-sensitive, so a rule description must
     * equal the text character for character to set its flag.
     */
    private static final String AUTHENTICATE = "Autenticate";
    private static final String AUTHORIZE = "Authorize";
    private static final String LOG = "Log";
    private static final String MESSAGES = "Messages";
    private static final String PUBLISH_RESULTS = "PublishResults";
    private static final String SESSION = "Session";
    private boolean hasAutenticate;
    private boolean hasAuthorize;
    private boolean hasLog;
    private boolean hasMessages;
    private boolean hasPublishing;
    private boolean hasSession;

    public DIFRules(StageDataSessionLocal stgData) throws DIFException {
        initialize(stgData);
    }

    public void cleanup() {

        setHasAutenticate(false);
        setHasAuthorize(false);
        setHasLog(false);
        setHasMessages(false);
        setHasPublishing(false);
        setHasSession(false);
    }

    /**
     * Clears only the authorize flag, leaving the other five as read from the rules; a later call
     * to initialize would set it again from the rules.
     */
    public void disableAuthorize() {
        this.hasAuthorize = false;
    }

    /**
     * Rebuilds the flags from the stage rules; a null or empty rule list leaves every flag as it
     * was, which on a new object means false.
     */
    protected void initialize(StageDataSessionLocal stgData) throws DIFException {

        ArrayList<RuleData> rules = null;
        try {
            rules = stgData.getRules();
        } catch (DIFModelException e) {
            // Model failures are rewrapped keeping the original message and cause, so callers only
            // handle DIFException.
            throw new DIFException(e.getMessage(), e.getCause(), 0);
        }
        if (rules != null) {
            if (!rules.isEmpty()) {
                // Clearing first means only rules in this list end up true; for example, a list
                // holding Log and Session gives hasLog and hasSession true and the other four
                // false.
                cleanup();
                for (int i = 0; i < rules.size(); i++) {
                    RuleData objRules = rules.get(i);
                    // Descriptions matching no constant are ignored, and a repeated description
                    // just sets the same flag again.
                    if (objRules.getDescription().equals(AUTHENTICATE)) {
                        setHasAutenticate(true);
                    } else if (objRules.getDescription().equals(AUTHORIZE)) {
                        setHasAuthorize(true);
                    } else if (objRules.getDescription().equals(LOG)) {
                        setHasLog(true);
                    } else if (objRules.getDescription().equals(MESSAGES)) {
                        setHasMessages(true);
                    } else if (objRules.getDescription().equals(PUBLISH_RESULTS)) {
                        setHasPublishing(true);
                    } else if (objRules.getDescription().equals(SESSION)) {
                        setHasSession(true);
                    }

                }
            }
        }
    }

    public boolean isHasAutenticate() {
        return hasAutenticate;
    }

    public boolean isHasAuthorize() {
        return hasAuthorize;
    }

    public boolean isHasLog() {
        return hasLog;
    }

    public boolean isHasMessages() {
        return hasMessages;
    }

    public boolean isHasPublishing() {
        return hasPublishing;
    }

    public boolean isHasSession() {
        return hasSession;
    }

    protected void setHasAutenticate(boolean value) {
        this.hasAutenticate = value;
    }

    protected void setHasAuthorize(boolean value) {
        this.hasAuthorize = value;
    }

    protected void setHasLog(boolean value) {
        this.hasLog = value;
    }

    protected void setHasMessages(boolean value) {
        this.hasMessages = value;
    } // End setHasMessages

    protected void setHasPublishing(boolean value) {
        this.hasPublishing = value;
    } // End setHasPublishing

    protected void setHasSession(boolean value) {
        this.hasSession = value;
    } // End setHasSession
}
// End class declaration
