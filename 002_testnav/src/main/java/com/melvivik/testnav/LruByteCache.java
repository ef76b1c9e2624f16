package com.melvivik.testnav;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements an Least Recently Used (LRU) cache backed by byte[] value
 * that does not require serialization
 *
 */
public class LruByteCache {

    /**
     * Values are kept as raw byte arrays. The size limit counts their lengths, not the number of
     * entries.
     */
    private static final Logger log = LoggerFactory.getLogger(LruByteCache.class);

    /**
     * Sets up the initial array size and load factor.  Type is set to true to force an access order of the hashmap.
     */
    private LinkedHashMap lruMap = new LinkedHashMap(0, 0.75f, true);

    /**
     * This must always equal the sum of the lengths of all stored values; trimToSize checks that
     * rule.
     */
    private int currentSize;

    private int maxSize;

    /**
     * Create the LRU cache tracking the size using a maximum size
     *
     * @param maxSize The maximum total number of bytes held
     */
    public LruByteCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Set the maximum size of the cache
     *
     * @param newMaxSize The new size of the cache to set
     */
    public final synchronized void setMaxSize(int newMaxSize) {
        // Zero or negative sizes are rejected before anything is evicted.
        if (newMaxSize <= 0) {
            throw new IllegalArgumentException("newSize <= 0");
        }
        // Trimming happens before the new limit is stored, so shrinking evicts at once. For
        // example, with 1000 bytes held, setMaxSize(600) removes the oldest entries until at most
        // 600 bytes remain.
        trimToSize(newMaxSize);
        this.maxSize = newMaxSize;
    }

    /**
     * Gets the cached entry or null if it is not there
     *
     * @param key The key to use to look up the value in the cache
     * @return The byte array data
     */
    public final synchronized byte[] get(String key) {
        // A null key always misses, because put never stores one.
        if (key == null) {
            return null;
        }
        byte[] value = (byte[])lruMap.get(key);
        return value;
    }

    /**
     * Puts the item into the cache and then evicts the least recently used items until the
     * cache fits the maximum size again
     *
     * @param key   The key to use to look up the value in the cache
     * @param value The data to store in the cache
     * @return The old value or null if there wasn't one
     */
    public final synchronized byte[] put(String key, byte[] value) {
        if (key == null || value == null) {
            return null;
        }
        // The new length is added before the put and the old one subtracted after. Replacing a
        // 100-byte value with a 300-byte value adds 200.
        this.currentSize += value.length;
        byte[] previous = (byte[])lruMap.put(key, value);
        if (previous != null) {
            this.currentSize -= previous.length;
        }
        // A value larger than maxSize is evicted along with everything else. For example, with
        // maxSize 1000, a 1500-byte put leaves the cache empty at size 0.
        trimToSize(maxSize);
        return previous;
    }

    /**
     * Clears out the cache and resets the tracked size
     *
     * @return [true/false] False when there is an error, true otherwise
     */
    public final synchronized boolean clear() {
        try {
            currentSize = 0;
            lruMap.clear();
            return true;
        } catch (Exception ex) {
            log.warn("Unable to clear the lru cache : {}", ex.getMessage());
            return false;
        }
    }

    /**
     * Checks if the cache contains the key
     *
     * @param key   The key used to look up the value in the cache
     * @return true if the key exists, false if it doesn't
     */
    public final boolean containsKey(String key) {
        // LinkedHashMap.containsKey does not count as an access, so the entry's place in the
        // eviction order does not change.
        return lruMap.containsKey(key);
    }

    /**
     * Keeps shrinking the cache until it reaches the desired size defined by the maxSize parameter or until
     * it is empty
     *
     * @param maxSize The maximum size of the cache
     *
     */
    private void trimToSize(int maxSize) {
        while (true) {
            if (this.currentSize > maxSize) {
                if (!lruMap.isEmpty()) {
                    Map.Entry trimMap = (Map.Entry)lruMap.entrySet().iterator().next();
                    String key = (String)trimMap.getKey();
                    byte[] value = (byte[])trimMap.getValue();
                    lruMap.remove(key);
                    this.currentSize -= value.length;
                    continue;
                }
            }
            // A negative size, or an empty map with a non-zero size, means the size bookkeeping is
            // out of step with the map.
            if (this.currentSize < 0 || (this.lruMap.isEmpty() && this.currentSize != 0)) {
                throw new IllegalStateException("Cache has come undone");
            } else {
                return;
            }
        }
    }

}
