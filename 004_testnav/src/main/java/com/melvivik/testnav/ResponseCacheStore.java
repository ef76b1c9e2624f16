/*
 * Cache of responses by string key. TieredResponseCache implements it on top of two
 * ResponseCacheLayer instances.
 */
package com.melvivik.testnav;

public abstract interface ResponseCacheStore
{
  public abstract boolean put(String key, CachedResponse response);
  
  public abstract CachedResponse get(String key);
  
  public abstract boolean contains(String key);
  
  public abstract boolean clearAll();
}
