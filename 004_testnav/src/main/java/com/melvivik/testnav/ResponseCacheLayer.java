/*
 * One storage layer for cached responses, with put, lookup, membership test and clear by string
 * key.
 */
package com.melvivik.testnav;

public abstract interface ResponseCacheLayer
{
  public abstract boolean put(String key, CachedResponse response);
  
  public abstract CachedResponse get(String key);
  
  public abstract boolean clear();
  
  public abstract boolean contains(String key);
}
