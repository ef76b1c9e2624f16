package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TieredCache class.
 */
public class TieredCache implements Cache {
    private static final Logger logger = LoggerFactory.getLogger(TieredCache.class);
    /**
     * Both tiers stay null after the no-argument constructor. memoryCache is null-checked
     * everywhere, diskCache nowhere.
     */
    private CacheTier diskCache;
    private CacheTier memoryCache;

    public enum StorageTier {
        /**
         * Disk only responses.
         */
        DISK_ONLY,

        /**
         * Memory only responses.
         */
        MEMORY_ONLY

    }

    /**
     * 0x10000 is 65536 bytes.
     */
    private int sizeThreshold = 0x10000;

    /**
     * Create a tiered cache.
     *
     * @param diskCache disk cache
     * @param memoryCache memory cache
     */
    public TieredCache(final CacheTier diskCache, final CacheTier memoryCache) {
        this.diskCache = diskCache;
        this.memoryCache = memoryCache;
    }

    /**
     * tiered cache. An empty cache that will get set later.
     */
    public TieredCache() {

    }

    /**
     * clear this cache.
     *
     * @return true if successful
     */
    @Override
    public final boolean clear() {
        // Any exception from a tier makes clear return false. A disk failure also skips the memory
        // clear.
        boolean result = false;
        try {
            logger.debug("Clearing the cache");
            diskCache.clear();
            if (memoryCache != null) {
                memoryCache.clear();
            }
            result = true;
        } catch (Exception e) {
            logger.error("Error while clearing all cache", e);
        }
        return result;
    }

    /**
     * Put an entry in the cache.
     *
     * @param key      The key
     * @param response The entry in the cache
     * @return boolean
     */
    @Override
    public final boolean put(final String key, final HttpResponse response) {
        boolean result = false;
        try {
            // Disk-only entries always go to disk. Other entries go to memory when getSize is at
            // least 65536; smaller ones are not stored, yet put returns true.
            boolean useMemoryTier = (response.getSize() >= sizeThreshold); // true if at least the size threshold
            StorageTier storageTier = response.isDiskOnly() ? StorageTier.DISK_ONLY :
                    useMemoryTier ? StorageTier.MEMORY_ONLY :
                            null;
            if (storageTier != null) {
                if (storageTier.equals(StorageTier.DISK_ONLY)) {
                    result = diskCache.put(key, response);
                } else if (storageTier.equals(StorageTier.MEMORY_ONLY)) {
                    logger.debug("Adding {} to memory cache", key);
                    result = memoryCache.put(key, response);
                }
            } else {
                result = true;
            }
        } catch (Exception e) {
            logger.error("Error while writing {} to cache", key);
        }

        return result;
    }

    /**
     * get.
     *
     * @param key key to get
     * @return HttpResponse
     */
    @Override
    public final HttpResponse get(final String key) {
        // The memory tier is checked first; the disk tier is asked only on a memory miss.
        HttpResponse result = null;
        if (memoryCache != null) {
            result = memoryCache.get(key);
        }
        if (result == null) {
            result = diskCache.get(key);
        }
        return result;
    }

    @Override
    public final boolean containsKey(String key) {
        return diskCache.containsKey(key) || (memoryCache != null && memoryCache.containsKey(key));
    }
}
