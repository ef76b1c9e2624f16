/*
 * Keyed store of CachedResource objects; put and clear report success as booleans.
 */
package com.melvivik.testnav;

/**
 * The cache interface.
 */
public interface Cache {
    boolean clear();

    boolean put(String key, CachedResource response);

    CachedResource get(String key);

    boolean containsKey(String key);
}
