package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A two layer (level 1) device memory cache using an LRU algorithm and
 * (level 2) persisted disk storage where items that are stored in the cache.
 *
 */
public class TieredCache implements CacheStore {

    private static final Logger log = LoggerFactory.getLogger(TieredCache.class);

    /**
     * Reference to the backing implementation of the disk cache
     */
    private DiskCacheStore diskCache;

    /**
     * Reference to the implementation of the memory cache
     */
    private MemoryCacheStore memoryCache;

    /**
     * Cache to write the data
     */
    public enum CacheMode {DISK_ONLY, MEMORY_ONLY}

    /**
     * Fixed size (64KB) for on the fly determination of which cache to write. Entries that are not
     * written to disk go to the memory cache only if they are at least this large
     */
    private int sizeThreshold = (64 * 1024);

    /**
     * Create the instance of the tiered cache which takes a disk cache and memory cache to
     * manage the caching using both.
     *
     * @param diskCache   The disk cache
     * @param memoryCache The memory cache
     */
    public TieredCache(DiskCache diskCache, MemoryCache memoryCache) {
        this.diskCache = diskCache;
        this.memoryCache = memoryCache;
    }

    /**
     * Create the instance of the tiered cache without any backing caches
     *
     */
    public TieredCache() {

    }

    /**
     * Clears out the entire cache including disk and memory caches
     *
     * @return [true|false] False if any operation within clear fails, true otherwise
     */
    @Override
    public final boolean clear() {
        boolean success = false;
        try {
            log.debug("Clearing the cache");
            // The disk tier is cleared first, so a failure there skips the memory clear. The
            // booleans returned by the stores are not checked; only an exception makes this return
            // false.
            diskCache.clear();

            if (memoryCache != null) {
                memoryCache.clear();
            }
            success = true;
        } catch (Exception ex) {
            log.error("Error while clearing all cache", ex);
        }
        return success;
    }

    /**
     * Writes the object to disk or memory depending on size and other criteria constraints
     *
     * @param url   The url used to uniquely identify the item
     * @param entry The object to cache
     * @return boolean [true|false] False if an error happened writing, true otherwise
     */
    @Override
    public final boolean put(String url, CacheEntry entry) {
        boolean success = false;
        try {
            boolean largeEntry = false;
            if (entry.getSize() >= sizeThreshold) {
                largeEntry = true;
            }
            CacheMode mode = null;
            // Persistent entries go to disk whatever their size. Non-persistent entries go to
            // memory only when large. For example, a 70,000-byte non-persistent entry goes to
            // memory, while a 10,000-byte one is skipped but put still reports true.
            if (entry.isPersistent()) {
                mode = CacheMode.DISK_ONLY;
            } else if (largeEntry) {
                mode = CacheMode.MEMORY_ONLY;
            } else {
                // Small entries that are not persisted are not cached
                return true;
            }
            if (mode.equals(CacheMode.DISK_ONLY)) {
                success = diskCache.put(url, entry);
            } else if (mode.equals(CacheMode.MEMORY_ONLY)) {
                log.debug("Adding {} to memory cache", url);
                success = memoryCache.put(url, entry);
            }
        }
        catch (Exception ex) {
            log.error("Error while writing {} to cache", url);
        }
        return success;
    }

    /**
     * Gets an object out of the cache
     *
     * @param url The URL used to identify the object stored in the cache
     * @return CacheEntry The object
     */
    @Override
    public final CacheEntry get(String url) {
        // put writes each entry to one tier only, so a memory miss falls through to disk.
        CacheEntry entry = (memoryCache != null) ? memoryCache.get(url) : null;
        if (entry == null) {
            entry = diskCache.get(url);
        }
        return entry;
    }

    /**
     * Checks if the object exists in the cache
     *
     * @param url The URL used to uniquely identify the object
     * @return boolean True if the object exists, false if not.
     */
    @Override
    public final boolean containsKey(String url) {
        // The disk tier is asked first; the memory cache may be absent.
        if (diskCache.containsKey(url) || (memoryCache != null && memoryCache.containsKey(url))) {
            return true;
        }
        return false;
    }

}
