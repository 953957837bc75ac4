package modules.identitymanager.interfaces;

/**
 * The identity manager: its users and groups.
 */
public interface IdentityManagerModule {

	/**
	 * Access to the groups of the identity manager.
	 */
	IGroupManager group();

	/**
	 * Access to the users of the identity manager.
	 */
	IUserManager user();
}
