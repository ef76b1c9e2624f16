/*
 * Keeps each CachedResource as its Java-serialized bytes in an LruByteCache whose byte budget is
 * cacheSize, so memory use is measured by serialized length and the least recently used entries
 * are dropped when the budget is exceeded. get deserializes a fresh object on every hit and marks
 * it extracted; clear empties the cache and resets its limit to cacheSize.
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

public class MemoryCacheStore implements CacheStore {

	private LruByteCache lruCache;
	/**
	 * Kept so clear can restore the original byte limit; setMaxSize throws for zero or less, which
	 * makes clear return false.
	 */
	private Integer cacheSize;

    private static final Logger log = LoggerFactory.getLogger(MemoryCacheStore.class);

	public MemoryCacheStore(Integer cacheSize) {

		try {
			this.lruCache = new LruByteCache(cacheSize);
			this.cacheSize=cacheSize;
		} catch (Exception e) {
			log.error("Error while initializing cache : {}", e.getMessage());
		}

	}

	@Override
	public final boolean put(String key, CachedResource value) {

		boolean success = false;

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutput out = new ObjectOutputStream(baos)) {
			out.writeObject(value);
			byte[] bytes = baos.toByteArray();
			// Success means only that serialization worked; LruByteCache may evict this or older
			// entries at once to stay within the byte budget.
			lruCache.put(key, bytes);
			success = true;
		} catch (Exception e) {
			log.error("Error while writing {} to cache", key);
		}

		return success;
	}

	@Override
	public final CachedResource get(String key) {
		CachedResource response = null;

		ByteArrayInputStream bais = null;
		ObjectInput in = null;

		try {
			byte[] responseBytes = lruCache.get(key);

			if(responseBytes!=null){
				bais = new ByteArrayInputStream(responseBytes);
				in = new ObjectInputStream(bais);
				response = (CachedResource) in.readObject();
				response.markExtracted(true);
			}

		} catch (Exception e) {
			log.error("Error getting {} from the cache", key);
		}
		finally {

			try {
				if (bais != null)
					bais.close();
			} catch (IOException e) { }

			try {
				if (in != null)
					in.close();
            } catch (IOException e) { }

		}

		return response;
	}

	@Override
	public final boolean clear() {
		boolean cleared = this.lruCache.clear();
		boolean newSizeSet=false;

		try {
			this.lruCache.setMaxSize(this.cacheSize);
			newSizeSet=true;
		} catch (IllegalArgumentException iae) {
			log.warn("Unable to resize cache during clear");
		}

		return cleared && newSizeSet;
	}

	@Override
	public final boolean contains(String key) {
		return this.lruCache.contains(key);
	}

}
