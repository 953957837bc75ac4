package tasks.cache;

import java.util.Iterator;
import java.util.Map;

import model.transferobjects.IMUser;

import modules.cache.DIFCacheException;
import modules.cache.DIFCacheKeyGen;

import tasks.DIFCache;

/**
 * The cache entries of one user.
 */
public class DIFUserCache {

	private final Long userId;

	/**
	 * @param userId the user's id (null: no user)
	 */
	public DIFUserCache(Long userId) {
		this.userId = userId;
	}

	/**
	 * Drops every cache entry of the user: its id-keyed entries and the login/password-keyed
	 * entries that hold it.
	 */
	public void cleanUserCache() {
		if (userId == null)
			return;
		DIFCache cache = DIFCache.getInstance();
		try {
			cache.remove(DIFCache.USER_CACHE_NAME, DIFCacheKeyGen.genUserKey(userId));
			cache.remove(DIFCache.USER_GROUP_CACHE_NAME, DIFCacheKeyGen.genGroupKey(userId));
			cache.remove(DIFCache.DETAIL_CACHE_NAME, DIFCacheKeyGen.genDetailKey(userId));
			cache.remove(DIFCache.SERVICECONFIGURATION_OPERATION_CACHE_NAME, DIFCacheKeyGen.genUserKey(userId));
		} catch (DIFCacheException e) {
			e.printStackTrace();
		}
		// Catches entries stored under login or password keys. It compares user ids, not cache
		// keys.
		for (Iterator<Map.Entry<String, Object>> it = cache.entries(DIFCache.USER_CACHE_NAME).iterator(); it.hasNext();) {
			Object value = it.next().getValue();
			// Removal goes through the iterator, so the scan of the entry collection is not
			// broken.
			if (value instanceof IMUser && userId.equals(((IMUser) value).getUserId()))
				it.remove();
		}
	}
}
