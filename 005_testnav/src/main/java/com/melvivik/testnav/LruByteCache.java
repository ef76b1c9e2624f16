/*
 * Holds byte arrays under String keys within a total byte budget, evicting the least recently used
 * entries once the sum of array lengths exceeds it. currentSize must always equal that sum for the
 * entries in the map, and every public method except containsKey is synchronized on this object.
 */
package com.melvivik.testnav;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LruByteCache {
    private static final Logger logger = LoggerFactory.getLogger(LruByteCache.class);
    /**
     * Access order is set to true, so both get and put move a key to the end and iteration starts
     * at the least recently used entry, which trimToSize removes first.
     */
    private LinkedHashMap entries = new LinkedHashMap(0, 0.75f, true);
    private int currentSize;
    private int maxSize;

    // Create a cache with a maximum size in bytes
    public LruByteCache(int maxSize) {
        this.maxSize = maxSize;
    }

    // Change the size of the cache, removing entries if necessary
    public final synchronized void resize(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("newSize <= 0");
        } else {
            // Trims to the new limit before storing it, so shrinking evicts at once; e.g. entries
            // of 40, 30 and 50 bytes with a new limit of 60 lose the two oldest, leaving 50.
            trimToSize(maxSize);
            this.maxSize = maxSize;
        }
    }

    // Gets the cached byte array for the key, or null
    public final synchronized byte[] get(String key) {
        if (key == null) {
            return null;
        }
        byte[] mapValue;
        mapValue = (byte[]) entries.get(key);
        return mapValue;
    }

    // Puts the specified byte array in the cache, returning the previous value
    public final synchronized byte[] put(String key, byte[] value) {
        if ((key == null) || (value == null)) {
            return null;
        }
        // Adding first and then subtracting the length of any replaced value keeps the total
        // exact; replacing a 30-byte value with 50 bytes adds a net 20.
        currentSize += value.length;
        byte[] mapValue;
        mapValue = (byte[]) entries.put(key, value);
        if (mapValue != null) {
            currentSize -= mapValue.length;
        }
        // A value larger than maxSize is inserted, then evicted along with every older entry, so
        // put returns normally but nothing stays cached.
        trimToSize(maxSize);
        return mapValue;
    }

    public final synchronized boolean clear() {
        boolean result = false;

        try {
            this.currentSize = 0;
            entries.clear();
            result = true;
        } catch (Exception e) {
            logger.warn("Unable to clear the lru cache : {}", e.getMessage());
        }

        return result;
    }

    public final boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    private void trimToSize(int maxSize) {
        while (currentSize > maxSize && !entries.isEmpty()) {
            Map.Entry toRemove = (Map.Entry) entries.entrySet().iterator().next();
            String key = (String) toRemove.getKey();
            byte[] value = (byte[]) toRemove.getValue();
            entries.remove(key);
            currentSize -= value.length;
        }
        // Checks that the byte count is never negative and is zero whenever the map is empty.
        if (currentSize < 0 || (entries.isEmpty() && currentSize != 0)) {
            throw new IllegalStateException("Cache has come undone");
        }
    }
}
