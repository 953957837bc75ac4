package modules.cache;

/**
 * Named caches of objects by key.
 */
public interface DIFCacheInterface {

	/** The object under the key; DIFCacheException when there is none. */
	Object getCache(String cacheName, String key) throws DIFCacheException;

	/**
	 * Drops the key's entry from the named cache.
	 */
	void remove(String cacheName, String key) throws DIFCacheException;

	/**
	 * Puts the value under the key in the named cache, replacing any earlier one.
	 */
	void useCache(String cacheName, String key, Object value) throws DIFCacheException;
}
