package tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The messages of a stage in one language, from the classpath file
 * messages/&lt;provider&gt;_&lt;application&gt;_&lt;media&gt;_&lt;service&gt;_&lt;stage&gt;_&lt;language&gt;.properties.
 */
public class DIFMessages {

	/**
	 * Cache keyed by resource path, shared by all callers. An empty map is cached too, so a
	 * missing file is not looked up again until reload is set.
	 */
	private static final Map<String, HashMap<String, String>> FILES = new HashMap<String, HashMap<String, String>>();

	/**
	 * The messages of the stage's file, read once unless reload is set; empty when there is no file.
	 */
	public static synchronized HashMap<String, String> getStageMessagesFromFile(Short provider, Short application, Short media, String service, Short stage, boolean reload, String language) {
		// A null argument becomes "null" in the path. Example: 1, 2, 3, "S", 4, "pt" gives
		// /messages/1_2_3_S_4_pt.properties.
		String file = "/messages/" + provider + "_" + application + "_" + media + "_" + service + "_" + stage + "_" + language + ".properties";
		HashMap<String, String> messages = FILES.get(file);
		if (messages == null || reload) {
			messages = new HashMap<String, String>();
			try (InputStream in = DIFMessages.class.getResourceAsStream(file)) {
				if (in != null) {
					Properties props = new Properties();
					props.load(in);
					for (String id : props.stringPropertyNames())
						messages.put(id, props.getProperty(id));
				}
			} catch (IOException e) {
				// On a read failure the empty map is still cached and returned.
				e.printStackTrace();
			}
			FILES.put(file, messages);
		}
		// The cached map itself is returned, so a caller's changes are seen by every later caller.
		return messages;
	}
}
