package com.melvivik.testnav;

/**
 * A similar set of functionality as Map for cache entries
 *
 */
public interface CacheStore {

    /**
     * Returns false when the entry could not be stored.
     */
    boolean put(String key, CacheEntry value);

    CacheEntry get(String key);

    boolean containsKey(String key);

    boolean clear();

}
