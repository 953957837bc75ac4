/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.dem.interfaces;

import java.util.Map;

/** A stage registered in the framework, with its messages. */
public interface IStage {

	Map<String, String> getMessagesForLanguage(String language);
}
