package com.melvivik.testnav;

/**
 * A similar set of functionality as Map for cache entries.  This interface works with the TieredCache
 *
 */
public interface DiskCacheStore {

    /**
     * Returns false when the entry could not be written.
     */
    boolean put(String url, CacheEntry entry);

    CacheEntry get(String url);

    boolean clear();

    boolean containsKey(String url);

}
