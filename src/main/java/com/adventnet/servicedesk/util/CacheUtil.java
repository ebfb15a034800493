/*
 * Process-wide key/value store held in a static ConcurrentHashMap. Entries stay until they are
 * removed, with no size limit and no expiry.
 */
package com.adventnet.servicedesk.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values shared in memory across requests, by key.
 */
public class CacheUtil
{
	/**
	 * ConcurrentHashMap rejects null keys and values, so addToCache with a null value throws
	 * NullPointerException.
	 */
	private static Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public static Object getFromCache(String key)
	{
		return cache.get(key);
	}

	public static void addToCache(String key, Object value)
	{
		cache.put(key, value);
	}

	public static void removeFromCache(String key)
	{
		cache.remove(key);
	}
}
