package tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The processing context of a request: its keys, its task context and the settings of dif.properties.
 */
public abstract class BaseDIFContext<R, T> {

	public static String DIF_LOG = "DIF_LOG";

	public static String DIF_REQUEST = "DIF_REQ";

	public static String DIF_TRACE = "DIF_TRACE";

	public static String DIF_USER = "DIF_USER";

	public static String TASK_CONTEXT = "TASK_CONTEXT";

	/**
	 * Null until the first getDIFConfiguration. Only read and set under the class lock.
	 */
	private static Properties configuration = null;

	/**
	 * The settings of dif.properties, loaded once; a system property of the same name overrides a
	 * setting, and an empty setting counts as absent.
	 */
	public static synchronized Properties getDIFConfiguration() {
		if (configuration == null) {
			Properties props = new Properties();
			try (InputStream in = BaseDIFContext.class.getResourceAsStream("/dif.properties")) {
				// getResourceAsStream gives null when dif.properties is absent. load then throws
				// NullPointerException, not IOException.
				props.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("dif.properties cannot be read", e);
			}
			for (String name : props.stringPropertyNames()) {
				// For example, -Ddevelopment.mode=true overrides the file. Only names already in
				// the file are looked up.
				String value = System.getProperty(name, props.getProperty(name));
				// Removed, so getProperty returns null and callers fall back as for a missing
				// setting.
				if (value.isEmpty())
					props.remove(name);
				else
					props.setProperty(name, value);
			}
			configuration = props;
		}
		return configuration;
	}

	public abstract T createTaskContext();

	public abstract T getTaskContext();

	public boolean isInDevelopementMode() {
		// Absent, or anything but true in any case, gives false.
		return Boolean.parseBoolean(getDIFConfiguration().getProperty("development.mode"));
	}

	public abstract void setDIFLog(DIFLogInterface log);
}
