/*
 * Stores each CachedResource as Java-serialized bytes in an LruByteCache, so memory use is bounded
 * by the byte size given at construction, and the least recently used entries are evicted first.
 * get deserializes the stored bytes into a new object and marks it extracted. clear empties the
 * byte cache and sets its limit back to the original size.
 */
package com.melvivik.testnav;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MemoryCache class.
 */
public class MemoryCache implements CacheStore {
    private static final Logger logger = LoggerFactory.getLogger(MemoryCache.class);
    private LruByteCache lruCache;
    private Integer maxSize;

    /**
     * Create a memory cache with the given size.
     *
     * @param size size
     */
    public MemoryCache(final Integer size) {
        // If size is null, unboxing throws inside this try, the error is logged and lruCache stays
        // null; put then returns false and get returns null, because their catch blocks absorb the
        // resulting exception.
        try {
            lruCache = new LruByteCache(size);
            maxSize = size;
        } catch (Exception e) {
            logger.error("Error while initializing cache : {}", e.getMessage());
        }
    }

    /**
     * Put something in the cache.
     *
     * @param key      key to use
     * @param response response to store
     * @return boolean
     */
    @Override
    public final boolean put(final String key, final CachedResource response) {
        boolean result = false;
        try (ByteArrayOutputStream input = new ByteArrayOutputStream();
             ObjectOutput out = new ObjectOutputStream(input)) {
            out.writeObject(response);
            // The length of this array is what the LRU byte budget counts for the entry.
            byte[] bytes = input.toByteArray();
            // A serialized size above the byte limit is stored and then evicted at once, e.g. 1500
            // bytes against a limit of 1000, yet put still returns true, so true only means the
            // bytes were handed over.
            lruCache.put(key, bytes);
            result = true;
        } catch (Exception e) {
            logger.error("Error while writing {} to cache", key);
        }
        return result;
    }

    /**
     * Get value from the cache.
     *
     * @param key key to find
     * @return CachedResource
     */
    @Override
    public final CachedResource get(final String key) {
        CachedResource result = null;
        ByteArrayInputStream bis = null;
        ObjectInput in = null;
        try {
            // Null here, for a key never stored or already evicted, makes get return null without
            // deserializing.
            byte[] bytes = lruCache.get(key);
            if (bytes != null) {
                bis = new ByteArrayInputStream(bytes);
                in = new ObjectInputStream(bis);
                // A new object on each call, so callers cannot change the cached bytes by
                // modifying the result.
                result = (CachedResource) in.readObject();
                result.markExtracted(true);
            }
        } catch (Exception e) {
            logger.error("Error getting {} from the cache", key);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ex) {
                // ignore close exception
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return result;
    }

    /**
     * clear the cache.
     *
     * @return boolean
     */
    @Override
    public final boolean clear() {
        boolean status = lruCache.clear();
        boolean resizeStatus = false;

        try {
            // Sets the limit back to the constructor's size; an IllegalArgumentException makes
            // clear report false even though the entries were already removed.
            lruCache.setMaxSize(maxSize);
            resizeStatus = true;
        } catch (IllegalArgumentException ex) {
            logger.warn("Unable to resize cache during clear");
        }

        return (status && resizeStatus);
    }

    @Override
    public final boolean contains(String key) {
        return lruCache.contains(key);
    }
}
