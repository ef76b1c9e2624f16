/*
 * Sends cached responses to one of two layers. Pending responses go to the disk layer, complete
 * ones of at least 64 KiB go to the memory layer, and smaller complete ones are not stored.
 * Lookups try memory first and fall back to disk. When memoryCache is null, get, contains and
 * clearAll use only the disk layer.
 */
package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TieredResponseCache
  implements ResponseCacheStore
{
  private static final Logger log = LoggerFactory.getLogger(TieredResponseCache.class);
  
  private ResponseCacheLayer diskCache;
  
  private ResponseCacheLayer memoryCache;
  
  public static enum CacheTier
  {
    DISK_ONLY,  MEMORY_ONLY;
    

    private CacheTier() {}
  }
  

  /**
   * 65536 bytes. A response of exactly this length counts as above the threshold.
   */
  private int memoryThreshold = 65536;
  
  public TieredResponseCache(ResponseCacheLayer diskCache, ResponseCacheLayer memoryCache)
  {
    this.diskCache = diskCache;
    this.memoryCache = memoryCache;
  }
  


  public TieredResponseCache() {}
  

  @Override
  public final boolean clearAll()
  {
    // Clears disk first, then memory if it is present. An exception from either layer leaves the
    // result false.
    boolean result = false;
    try {
      log.debug("Clearing the cache");
      diskCache.clear();
      if (memoryCache != null) {
        memoryCache.clear();
      }
      result = true;
    } catch (Exception e) {
      log.error("Error while clearing all cache", e);
    }
    return result;
  }
  

  @Override
  public final boolean put(String key, CachedResponse response)
  {
    boolean result = false;
    try
    {
      // Example: a pending response goes to disk whatever its size. A complete one of 70000 bytes
      // goes to memory. A complete one of 1000 bytes is skipped, but put still returns true.
      boolean aboveThreshold = response.getContentLength() >= memoryThreshold;
      CacheTier tier;
      if (response.isPending()) {
        tier = CacheTier.DISK_ONLY;
      }
      else if (aboveThreshold) {
        tier = CacheTier.MEMORY_ONLY;
      } else {
        return true;
      }
      
      if (tier.equals(CacheTier.DISK_ONLY)) {
        result = diskCache.put(key, response);
      } else if (tier.equals(CacheTier.MEMORY_ONLY)) {
        log.debug("Adding {} to memory cache", key);
        result = memoryCache.put(key, response);
      }
    } catch (Exception e) {
      // Any exception leaves the result false, and only the key is logged.
      log.error("Error while writing {} to cache", key);
    }
    return result;
  }
  

  @Override
  public final CachedResponse get(String key)
  {
    CachedResponse result;
    

    // A missing memory layer or a memory miss falls through to disk. A key stored in both layers
    // returns the memory copy.
    if (memoryCache == null || (result = memoryCache.get(key)) == null)
    {

      result = diskCache.get(key);
    }
    return result;
  }
  

  @Override
  public final boolean contains(String key)
  {
    // Checks disk first. The memory layer is consulted only when it exists and disk has no entry.
    return (diskCache.contains(key)) || ((memoryCache != null) && (memoryCache.contains(key)));
  }
}
