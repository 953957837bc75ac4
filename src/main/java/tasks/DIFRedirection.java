/*
 * Holds a redirection target as plain mutable state. The constructor fixes the stage context, and
 * callers then add parameters singly or copy them from request attributes. They may also change
 * the stage or mark the target as an outer URL with its url.
 */
package tasks;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Where the control goes after a request: another stage (provider, application, media,
 * service, stage and parameters) or an outer URL.
 */
public class DIFRedirection implements Serializable {

	private static final long serialVersionUID = 1L;

	private Short application;
	private Short media;
	private boolean outterURL = false;
	/**
	 * getParameters returns this map itself, so changes made through it change the redirection;
	 * adding an existing name replaces its value.
	 */
	private final HashMap<String, String> parameters = new HashMap<String, String>();
	private boolean postMethod = false;
	private Short provider;
	private String service;
	private Short stage;
	private String url;

	public DIFRedirection(Short provider, Short application, Short media, String service, Short stage) {
		this.provider = provider;
		this.application = application;
		this.media = media;
		this.service = service;
		this.stage = stage;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * Copies the named attributes of the request that have a value into the parameters.
	 */
	public void copyAttributes(DIFRequest request, String[] names) {
		for (String name : names) {
			String value = request.getStringAttribute(name);
			// Absent attributes are skipped, so a parameter already added under that name is kept
			// rather than cleared.
			if (value != null)
				addParameter(name, value);
		}
	}

	public Short getApplication() {
		return application;
	}

	public Short getMedia() {
		return media;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public Short getProvider() {
		return provider;
	}

	public String getService() {
		return service;
	}

	public Short getStage() {
		return stage;
	}

	public String getUrl() {
		return url;
	}

	public boolean isOutterURL() {
		return outterURL;
	}

	public void setOutterURL(boolean outterURL) {
		this.outterURL = outterURL;
	}

	public void setPostMethod(boolean postMethod) {
		this.postMethod = postMethod;
	}

	/**
	 * Stage is the only context value that can change after construction.
	 */
	public void setStage(Short stage) {
		this.stage = stage;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
