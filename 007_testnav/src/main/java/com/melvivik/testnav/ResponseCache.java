/*
 * Cache of CacheItem objects by key, with put, get, contains and clear.
 */
package com.melvivik.testnav;

public interface ResponseCache {

    public boolean clear();

    public boolean put(String key, CacheItem data);

    public CacheItem get(String key);

    public boolean contains(String url);

}
