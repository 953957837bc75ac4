/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.dif.startup;

/** General settings of the framework. */
public class DIFGeneralConfigurationParameters {

	private static final DIFGeneralConfigurationParameters INSTANCE = new DIFGeneralConfigurationParameters();

	public static DIFGeneralConfigurationParameters getInstance() {
		return INSTANCE;
	}

	/** The language used when a request names none: system property dif.language, default "pt". */
	public String getDefaultLanguage() {
		return System.getProperty("dif.language", "pt");
	}
}
