package tasks;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import modules.cache.DIFCacheException;
import modules.cache.DIFCacheInterface;

/**
 * The named in-memory caches of the framework, shared by all requests.
 * A null value is not kept: storing it drops the key, so the next read is a miss and reads the
 * source again (a user not found now may be created later).
 */
public class DIFCache implements DIFCacheInterface {

	public static final String DETAIL_CACHE_NAME = "DIF_DETAIL";

	public static final String SERVICECONFIGURATION_OPERATION_CACHE_NAME = "DIF_SERVICECONFIGURATION_OPERATION";

	public static final String USER_CACHE_NAME = "DIF_USER";

	public static final String USER_GROUP_CACHE_NAME = "DIF_USER_GROUP";

	private static final DIFCache instance = new DIFCache();

	/**
	 * Both levels are ConcurrentHashMaps, which reject null keys and values. That is why a null
	 * value becomes a removal.
	 */
	private final Map<String, Map<String, Object>> caches = new ConcurrentHashMap<String, Map<String, Object>>();

	/**
	 * @return the one instance
	 */
	public static DIFCache getInstance() {
		return instance;
	}

	private DIFCache() {
	}

	/**
	 * The entries of a cache; removing one through it removes it from the cache.
	 * 
	 * @param cacheName the cache
	 * @return its entries (empty when the cache was never used)
	 */
	public Set<Map.Entry<String, Object>> entries(String cacheName) {
		// Reads without creating, so listing an unused cache leaves no empty map behind.
		Map<String, Object> cache = caches.get(cacheName);
		if (cache == null)
			return Collections.emptySet();
		// A view of a concurrent map: iterating does not throw when other requests change it.
		return cache.entrySet();
	}

	public Object getCache(String cacheName, String key) throws DIFCacheException {
		Object value = cache(cacheName).get(key);
		// Null here can only mean absent, since a null is never stored.
		if (value == null)
			throw new DIFCacheException("No entry " + key + " in cache " + cacheName);
		return value;
	}

	public void remove(String cacheName, String key) throws DIFCacheException {
		cache(cacheName).remove(key);
	}

	public void useCache(String cacheName, String key, Object value) throws DIFCacheException {
		if (value == null)
			cache(cacheName).remove(key);
		else
			cache(cacheName).put(key, value);
	}

	private Map<String, Object> cache(String cacheName) {
		// computeIfAbsent creates each named cache once, even when requests race.
		return caches.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<String, Object>());
	}
}
