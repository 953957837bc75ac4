package controller.sso;

import java.io.Serializable;

/**
 * What the single sign-on of a DIF1 system must do, kept in the HTTP session.
 */
public class DIF1SSOSessionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * LOGOUT is the only action defined.
	 */
	public enum SSOAction {
		LOGOUT
	}

	/**
	 * Null until setAction is called.
	 */
	private SSOAction action;
	private String system;

	public SSOAction getAction() {
		return action;
	}

	public void setAction(SSOAction action) {
		this.action = action;
	}

	/** The DIF1 system the action applies to. */
	public void setSystem(String system) {
		this.system = system;
	}
}
