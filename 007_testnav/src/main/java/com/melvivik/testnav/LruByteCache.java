/*
 * Holds byte arrays under string keys, limited by the total length of the stored arrays rather
 * than by entry count. The LinkedHashMap is kept in access order, so its first entry is always the
 * least recently used one, and currentSize carries the summed lengths. put and setMaxSize both end
 * in trimToSize, which evicts from the front until the total fits. get, put, setMaxSize and clear
 * synchronize on the instance.
 */
package com.melvivik.testnav;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LruByteCache {

    private final static Logger logger = LoggerFactory.getLogger(LruByteCache.class);

    private int maxSize;
    /**
     * Running sum of data.length over every cached array; zero when the map is empty.
     */
    private int currentSize;
    /**
     * The third argument true selects access order, so both get and put move a key to the end and
     * the head is the eviction candidate.
     */
    private LinkedHashMap<String, byte[]> cache = new LinkedHashMap<>(0, 0.75f, true);

    public LruByteCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized final void setMaxSize(int maxSize) {
        if (maxSize <= 0)
            throw new IllegalArgumentException("newSize <= 0");

        // Trims before storing the new limit so shrinking evicts at once; holding 100 bytes and
        // setting 60 removes the oldest entries until at most 60 remain.
        trimToSize(maxSize);
        this.maxSize = maxSize;
    }

    /**
     * Returns the value for {@code key}, or null if it is not cached. A hit marks the entry as recently used.
     */
    public synchronized final byte[] get(final String key) {
        if (key == null)
            return null;

        byte[] mapValue;
        mapValue = cache.get(key);

        return mapValue;
    }

    /**
     * Caches {@code data} for {@code key} and marks it as recently used.
     *
     * @return the previous value mapped by {@code key}.
     */
    public synchronized final byte[] put(String key, byte[] data) {

        if (key == null || data == null)
            return null;

        // The new length is added and the replaced array's length subtracted, so swapping a
        // 10-byte value for a 4-byte one changes the total by -6.
        currentSize += data.length;
        byte[] previous = cache.put(key, data);
        if (previous != null) {
            currentSize -= previous.length;
        }

        // If the new array alone is longer than maxSize, older entries go first and then the new
        // one too, leaving the cache empty.
        trimToSize(maxSize);
        return previous;
    }

    public synchronized final boolean clear() {

        boolean result = true;
        try {
            this.currentSize = 0;
            cache.clear();
        } catch(Exception ex) {
            logger.warn("Unable to clear the lru cache : {}", ex.getMessage());
            result = false;
        }

        return result;
    }

    public final boolean contains(String url) {

        return cache.containsKey(url);
    }

    private void trimToSize(int maxSize) {
        while (currentSize > maxSize && !cache.isEmpty()) {
            Map.Entry<String, byte[]> toEvict = cache.entrySet().iterator().next();
            String key = toEvict.getKey();
            byte[] value = toEvict.getValue();
            cache.remove(key);
            currentSize -= value.length;
        }

        // The counter must never go below zero and must be zero once the map is empty; otherwise
        // the cache throws.
        if (currentSize < 0 || (cache.isEmpty() && currentSize != 0)) {
            throw new IllegalStateException("Cache has come undone");
        }
    }
}
