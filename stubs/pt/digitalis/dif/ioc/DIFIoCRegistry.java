/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.ioc;

import java.util.HashMap;
import java.util.Map;

import pt.digitalis.dif.controller.security.managers.ISessionManager;
import pt.digitalis.dif.controller.security.managers.SessionManagerImpl;
import pt.digitalis.dif.dem.managers.IDEMManager;

/** Gives the one implementation bound to each framework interface. */
public class DIFIoCRegistry {

	private static final DIFIoCRegistry REGISTRY = new DIFIoCRegistry();

	private final Map<Class<?>, Object> implementations = new HashMap<Class<?>, Object>();

	private DIFIoCRegistry() {
		implementations.put(ISessionManager.class, new SessionManagerImpl());
		implementations.put(IDEMManager.class, new IDEMManager());
	}

	public static DIFIoCRegistry getRegistry() {
		return REGISTRY;
	}

	public Object getImplementation(Class<?> type) {
		return implementations.get(type);
	}
}
