/* Stand-in for the outside framework class of the same name: a small working replacement written for this project. */
package pt.digitalis.utils.common.collections;

import java.util.HashMap;
import java.util.Map;

/** A map whose String keys are found ignoring case; a key keeps the case it was last put with. */
public class CaseInsensitiveHashMap<T> extends HashMap<String, T> {

	private static final long serialVersionUID = 1L;

	/** Lower-case key to the key as stored. */
	private final Map<String, String> keys = new HashMap<String, String>();

	private String stored(Object key) {
		return key instanceof String ? keys.get(((String) key).toLowerCase()) : null;
	}

	@Override
	public void clear() {
		keys.clear();
		super.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(stored(key));
	}

	@Override
	public T get(Object key) {
		return super.get(stored(key));
	}

	@Override
	public T put(String key, T value) {
		T old = super.remove(stored(key));
		keys.put(key.toLowerCase(), key);
		super.put(key, value);
		return old;
	}

	@Override
	public void putAll(Map<? extends String, ? extends T> map) {
		for (Map.Entry<? extends String, ? extends T> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	@Override
	public T remove(Object key) {
		String stored = stored(key);
		keys.remove(stored == null ? null : stored.toLowerCase());
		return super.remove(stored);
	}
}
