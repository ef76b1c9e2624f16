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
 * This is the memory caching mechanism which keeps things in the Java heap via a LRU Cache
 * The memory cache DOES NOT persist the object and is intended to be used as a high-speed
 * cache mechanism combined with a persistence layer using a tiered cache design
 *
 */
public class MemoryCache implements MemoryCacheStore {

    /**
     * Entries are held serialized, so each get returns a new deserialized copy. Changes a caller
     * makes to a returned entry never reach the cache.
     */
    private static final Logger log = LoggerFactory.getLogger(MemoryCache.class);

    /**
     * Delegate "cache" implementation
     */
    private LruByteCache lruCache;

    /**
     * Maximum size of the Cache in Bytes
     */
    private Integer maxSize;

    public MemoryCache(Integer maxSize) {
        try {
            // If this fails, for example because maxSize is null, the error is only logged and
            // lruCache stays null. The failure then surfaces as errors inside later calls.
            lruCache = new LruByteCache(maxSize);
            this.maxSize = maxSize;
        } catch (Exception ex) {
            log.error("Error while initializing cache : {}", ex.getMessage());
        }
    }

    /**
     * Stores the object in the cache
     *
     * @param url   The URL used to uniquely identify the item
     * @param entry The object to cache
     * @return boolean [true|false] True if it was able to write to the memory cache, false if there is some
     * kind of error
     */
    @Override
    public final boolean put(String url, CacheEntry entry) {
        boolean success = false;

        try
                (
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutput os = new ObjectOutputStream(baos);
                )
        {
            os.writeObject(entry);
            byte serializedMessage[] = baos.toByteArray();
            // The cache is charged the serialized length, which can differ from the entry's own
            // getSize.
            lruCache.put(url, serializedMessage);
            success = true;
        } catch (Exception ex) {
            // An entry that cannot be serialized lands here, and put returns false without storing
            // anything.
            log.error("Error while writing {} to cache", url);
        }
        return success;
    }

    /**
     * Looks up the object in the cache returning the value or null if it is non-existent
     *
     * @param url The url used to identify the item in the cache
     * @return CacheEntry The entry looked up in the cache
     */
    @Override
    public final CacheEntry get(String url) {
        CacheEntry result = null;
        ByteArrayInputStream byteInput = null;
        ObjectInput input = null;
        try {
            byte bytes[];
            if ((bytes = lruCache.get(url)) != null) {
                byteInput = new ByteArrayInputStream(bytes);
                input = new ObjectInputStream(byteInput);
                result = (CacheEntry)input.readObject();
                // The flag is set on the fresh copy only; the stored bytes are unchanged.
                result.setFromCache(true);
            }
        } catch (Exception ex) {
            log.error("Error getting {} from the cache", url);
        } finally {
            try {
                if (byteInput != null) {
                    byteInput.close();
                }
            } catch (IOException ex) {
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
            }
        }
        return result;
    }

    /**
     * Clears out the cache and resets
     *
     * @return [true|false] True if it was able to clear the cache and reset the size, false otherwise
     */
    @Override
    public final boolean clear() {
        boolean resetResult = false;
        boolean clearResult = false;
        boolean resizeResult = false;
        clearResult = lruCache.clear();
        try {
            // The cache is already empty, so nothing is evicted here. A maxSize of zero or less
            // throws, which makes clear return false.
            lruCache.setMaxSize(maxSize);
            resetResult = true;
        } catch (IllegalArgumentException ex) {
            log.warn("Unable to resize cache during clear");
        }
        // True only when both the clear and the size reset succeeded.
        if (clearResult && resetResult) {
            resizeResult = true;
        }
        return resizeResult;
    }

    /**
     * Checks if an object exists in the cache
     *
     * @param url The unique URL used to identify the object in the cache
     * @return boolean [true|false] True if it exists in the cache, false if not.
     */
    @Override
    public final boolean containsKey(String url) {
        // Only the key is checked. The bytes are not deserialized, so this can return true for a
        // key whose get fails.
        return lruCache.containsKey(url);
    }

}
