/*
 * Combines a disk store and a memory store behind ResponseCache. put routes each resource by state
 * and size: pending resources go to disk, finished ones of at least 65536 bytes go to memory, and
 * smaller finished ones are not stored at all. get tries memory first, then disk, while contains
 * and clear cover both stores and tolerate a null memory store.
 */
package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TieredCache implements ResponseCache {

	
	
    private CacheStore diskCache;
    private CacheStore memoryCache;
    /**
     * Byte length at or above which a finished resource goes to memory; both constructors set
     * 65536.
     */
    private int memoryThreshold;
    
    
	private static final Logger log = LoggerFactory.getLogger(TieredCache.class);
	
	public enum CacheLocation { 
    	DISK_ONLY,
    	MEMORY_ONLY
    }
	

    public TieredCache(CacheStore diskCache, CacheStore memoryCache) {
        this.diskCache = diskCache;
        this.memoryCache = memoryCache;
        this.memoryThreshold = 65536;
    }
    
    public TieredCache()
    {
    	 this.memoryThreshold = 65536;
    }
    
    @Override
    public final boolean clear() 
    {
    	boolean success=false;
    	try {
    		log.debug("Clearing the cache");
    		this.diskCache.clear();
    		if(null!=this.memoryCache)
    		{
    			this.memoryCache.clear();
    		}
    		success=true;
    		
    	} catch (Exception e) {
            log.error("Error while clearing all cache",e);
        }
    	return success;
    	
    }

    @Override
    public final boolean put(String key, CachedResource value) {
    	
    	boolean success=false;
    	
    	try {   
    		
    		// Example: getDataLength 70000 and not pending gives MEMORY_ONLY; 1000 and not pending
    		// returns true without storing anything; any pending value goes to disk regardless of
    		// size.
    		final boolean putInMemory =
					value.getDataLength() >= memoryThreshold;
    		
    		CacheLocation cacheLocation = null;

    		if (value.isPending()) {
				cacheLocation = CacheLocation.DISK_ONLY;
			} else if ((putInMemory)) { 
				cacheLocation = CacheLocation.MEMORY_ONLY;
			} else { 
				return true;
			}
    		 if (cacheLocation.equals(CacheLocation.DISK_ONLY))
    		 {
    			 success = this.diskCache.put(key, value);    			 
    		 }
    		 else if (cacheLocation.equals(CacheLocation.MEMORY_ONLY))
    		 {
    			 log.debug("Adding {} to memory cache", key);    			 
    			 success = this.memoryCache.put(key, value);   	    			   			    			 
    		 }
    		
        } catch (Exception e) {
            log.error("Error while writing {} to cache", key);
        }
    	
    	return success;
    }

    @Override
    public final CachedResource get(String key) {
         //first look at the memory cache.
        CachedResource response = null;
    	response = this.memoryCache.get(key);

    	if(null==response)
    	{
    		//check with the disk cache, if we haven't found the resource yet.
    		response = this.diskCache.get(key);    		
    	}
         
    	return response;
    	
    }

	@Override
	public final boolean contains(String key) {
		// True when either store has the key; a null memory store counts as not having it.
		return !(!this.diskCache.contains(key)
				&& (this.memoryCache == null || !this.memoryCache.contains(key)));
	}
	
	
}
