/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.dem.managers;

import pt.digitalis.dif.dem.interfaces.IStage;

/** Registry of the stages known to the framework: none is registered here, so stages come from the database. */
public class IDEMManager {

	public IStage getStage(String stageId) {
		return null;
	}
}
