/*
 * Keyed CachedResource cache handed to the dispatcher; TieredCache implements it.
 */
package com.melvivik.testnav;

public interface ResponseCache {

    boolean clear();
    boolean put(String key, CachedResource value);
    CachedResource get(String key );
    boolean contains(String key);

}
