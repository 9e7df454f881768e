/*
 * Keeps one SessionCacheEntry per session in a static map keyed by session id, or as a session
 * attribute when the id is null or the system listener is disabled. The map class is created by
 * name when the class loads. If that fails, a synchronized HashMap is used, and synchronizedCache
 * makes the writers and the iterator lock on it. getOrCreate calls get first and stores a new
 * entry along the same branch that get reads from.
 */
package com.normenix.servlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SessionCache {
	
	private static Map cache = null;
	private static boolean synchronizedCache = false;
	
	static {
		try {
			String cacheClassName = decode("");
			cache = (Map) Class.forName(cacheClassName).newInstance();
		}
		catch (Exception ignored) {
			// reads take the map's lock too; the writers lock the same map
			cache = Collections.synchronizedMap(new HashMap());
			synchronizedCache = true;
		}
	}

	private static final String attributeKey = "";

	/**
	 * A map hit is rebound to the session passed in, so getSession on the entry returns the
	 * current session object.
	 */
	protected static SessionCacheEntry get(HttpSession session) {
		SessionCacheEntry entry = null;
		String id = session.getId();
		if ((id == null) || SystemListener.isListenerDisabled()) {
			entry = (SessionCacheEntry)session.getAttribute(decode(""));
		}
		else {
			entry = (SessionCacheEntry)cache.get(id);
			if (entry != null) {
				entry.setSession(session);
			}
		}
		return entry;
	}

	protected static SessionCacheEntry getOrCreate(HttpSession session) {
		SessionCacheEntry entry = get(session);
		String id = session.getId();
		if (entry == null) {
			entry = new SessionCacheEntry();
			if (id == null || SystemListener.isListenerDisabled()) {
				session.setAttribute(decode(""), entry);
			}
			else {
				entry.setSession(session);
				if (synchronizedCache) {
					synchronized (cache) {
						cache.put(id, entry);
					}
				} 
				else {
					cache.put(id, entry);
				}
			}
		}
		return entry;
	}

	/**
	 * Looks only in the map, without rebinding the session or checking the session attribute.
	 */
	protected static SessionCacheEntry get(String sessionId) {
		return (SessionCacheEntry)cache.get(sessionId);
	}
	
	protected static SessionCacheEntry remove(HttpSession session) {
		SessionCacheEntry entry = null;
		if (synchronizedCache) {
			synchronized (cache) {
				entry = (SessionCacheEntry)cache.remove(session.getId());
			}
		} 
		else {
			entry = (SessionCacheEntry)cache.remove(session.getId());
		}
		return entry;
	}
	
	/**
	 * Entries compare by person, so any entry with an equal person counts as contained.
	 */
	protected static boolean containsValue(SessionCacheEntry entry) {
		return cache.containsValue(entry); 
	}
	
	protected static Iterator iterator() {
		Iterator it = null;
		if (synchronizedCache) {
			// Keys are copied under the lock, so callers walk a snapshot while other threads keep
			// writing.
			HashMap tmp = new HashMap(cache.size());
        	synchronized (cache) {
				Iterator sit = cache.keySet().iterator();
				while (sit.hasNext()) {
					tmp.put(sit.next(), null);
				}
        	}
        	it = tmp.keySet().iterator();
		} 
		else {
			it = cache.keySet().iterator();
		}
		return it;
	}

	private static final String decode(String encrypted) {
		char[] chars = encrypted.toCharArray();
		int len = chars.length;
		int i = 0;
		do {
			char c = chars[i];
			switch(i % 5) {
				case 0: c ^= 121; break; 
				case 1: c ^= 61; break; 
				case 2: c ^= 104; break; 
				case 3: c ^= 82; break; 
				default: c ^= 105; break;
			}
			chars[i] = c;
			i++;
		} while (i < len);
		return new String(chars);
	}
}
