/*
 * Contract for a keyed store of CachedResource values, used by TieredCache.
 */
package com.melvivik.testnav;

public interface CacheStore {

    boolean put(String key, CachedResource value);
    CachedResource get(String key );
    boolean clear();
    boolean contains(String key);

}
