package com.melvivik.testnav;

/**
 * A similar set of functionality as Map for cache entries.  This interface is to be used with the
 * TieredCache
 *
 */
public interface MemoryCacheStore {

    /**
     * Returns false when the entry could not be stored.
     */
    boolean put(String url, CacheEntry value);

    CacheEntry get(String url);

    boolean clear();

    boolean containsKey(String url);

}
