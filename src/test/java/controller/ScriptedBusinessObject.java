package controller;

import java.util.function.Consumer;

import tasks.DIFBusinessLogic;
import tasks.DIFContext;

/**
 * Test stage business object that runs the script a test sets, as a business object would.
 */
public class ScriptedBusinessObject extends DIFBusinessLogic {

	/**
	 * Static, so a test can set it for the object the server builds; by default it does nothing.
	 */
	public static Consumer<DIFContext> script = ctx -> {
	};

	public boolean init() {
		return true;
	}

	public boolean run() {
		script.accept(getContext());
		// Returns true whatever the script does; an exception from the script is not caught here.
		return true;
	}
}
