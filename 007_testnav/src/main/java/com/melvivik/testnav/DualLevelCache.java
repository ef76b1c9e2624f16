/*
 * Response cache that sends each entry to exactly one of two stores, disk or memory, depending on
 * whether it is pending and how large its data is. Reads look in memory before disk, while
 * existence checks look on disk before memory. Failures in clear and put are logged and turned
 * into a false result instead of being thrown.
 */
package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DualLevelCache implements ResponseCache {

    public enum StoreMode {
        DISK_ONLY,
        MEMORY_ONLY
    }

    private static final Logger logger = LoggerFactory.getLogger(DualLevelCache.class);

    /**
     * 64 KiB, that is 65536 bytes; put compares each entry's data length against it with >=.
     */
    private int memoryThreshold = 1024 * 64;
    private CacheStore diskCache;
    private CacheStore memoryCache;

    public DualLevelCache(CacheStore diskCache, CacheStore memoryCache) {
        this.diskCache = diskCache;
        this.memoryCache = memoryCache;
    }

    public DualLevelCache() {
    }

    @Override
    public final boolean clear() {
        boolean requestSucceeded = false;
        try {
            logger.debug("Clearing the cache");
            diskCache.clear();
            if (memoryCache != null) {
                memoryCache.clear();
            }
            requestSucceeded = true;
        } catch (Exception ex) {
            logger.error("Error while clearing all cache", ex);
        }

        return requestSucceeded;
    }

    @Override
    public final boolean put(String key, CachedResource context) {
        boolean requestSucceeded = false;
        try {
            StoreMode storeMode = null;
            boolean aboveThreshold = context.getDataLength() >= memoryThreshold;
            // Persistent items go to disk; other items are kept in memory only when they reach the threshold.
            if (context.isPending())
                storeMode = StoreMode.DISK_ONLY;
            else if (aboveThreshold)
                storeMode = StoreMode.MEMORY_ONLY;
            // Example: a non-pending entry of 1000 bytes gets no mode, is not stored anywhere, and
            // put still reports true; a non-pending entry of 70000 bytes goes to memory.
            if (storeMode == null)
                return true;
            if (storeMode.equals(StoreMode.DISK_ONLY)) {
                requestSucceeded = diskCache.put(key, context);
            } else if (storeMode.equals(StoreMode.MEMORY_ONLY)) {

                logger.debug("Adding {} to memory cache", key);

                requestSucceeded = memoryCache.put(key, context);
            }
        } catch (Exception ex) {
            logger.error("Error while writing {} to cache", key);
            // Any exception from either store makes put return false rather than propagating to
            // the caller.
            return false;
        }
        return requestSucceeded;
    }

    @Override
    public final CachedResource get(String key) {
        CachedResource context = null;
        // Memory is consulted first; the disk store is asked only when memory has no entry for the
        // key.
        context = memoryCache.get(key);
        if(context == null)
            context = diskCache.get(key);
        return context;
    }

    @Override
    public final boolean contains(String key) {
        boolean exists = false;
        if (diskCache.contains(key))
            exists = true;
        else if (memoryCache != null && memoryCache.contains(key))
            exists = true;
        return exists;
    }
}
