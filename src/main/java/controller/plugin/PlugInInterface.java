package controller.plugin;

import tasks.DIFContext;

/**
 * A plug-in that an application hands to the controller, named by the request's _PLUGIN_ key.
 */
public interface PlugInInterface {

	/**
	 * Gives the plug-in the context it works in.
	 */
	void setContext(DIFContext context);
}
