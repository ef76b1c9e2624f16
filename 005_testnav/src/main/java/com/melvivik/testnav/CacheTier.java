/*
 * One cache tier: keyed put, get, clear and containsKey for CachedResource objects.
 */
package com.melvivik.testnav;

/**
 * The caching tier interface.
 */
public interface CacheTier {
    boolean put(String key, CachedResource response);

    CachedResource get(String key);

    boolean clear();

    boolean containsKey(String key);
}
