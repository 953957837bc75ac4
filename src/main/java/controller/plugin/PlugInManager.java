package controller.plugin;

import tasks.BaseDIFContext;

/**
 * Finds the plug-in class of a key in the setting plugin.&lt;key&gt;.
 */
public class PlugInManager {

	private static final PlugInManager MANAGER = new PlugInManager();

	public static PlugInManager getManager() {
		return MANAGER;
	}

	/**
	 * A new instance of the plug-in of this key, or null when no class is set or it cannot be made.
	 */
	public PlugInInterface getPlugIn(String key) {
		// The setting is read on every call, and each call builds a new instance.
		String className = BaseDIFContext.getDIFConfiguration().getProperty("plugin." + key);
		if (className == null)
			return null;
		try {
			return (PlugInInterface) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// A class that cannot be loaded or built is printed and treated as if none were set.
			e.printStackTrace();
			return null;
		}
	}
}
