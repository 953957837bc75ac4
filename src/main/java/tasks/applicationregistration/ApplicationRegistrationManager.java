package tasks.applicationregistration;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import model.ejb.session.ProgramApplicationSessionUtil;
import model.exceptions.DIFModelException;

/**
 * The applications registered in the application table.
 */
public class ApplicationRegistrationManager {

	/**
	 * True when the application table holds the application of the provider; a failure to read it
	 * is printed and counts as not registered.
	 */
	public static boolean isApplicationRegisterer(Short provider, Short application) {
		// Creates a new session bean on every call. Naming, creation and model failures all return
		// false, the same as an unregistered application.
		try {
			return ProgramApplicationSessionUtil.getLocalHome().create().getApplication(provider, application) != null;
		} catch (NamingException | CreateException | DIFModelException e) {
			e.printStackTrace();
			return false;
		}
	}
}
