/*
 * Byte-array cache bounded by the total length of its values rather than by entry count, evicting
 * the least recently accessed entries first. The LinkedHashMap is in access order, so get and put
 * move a key to the tail and trimToSize removes from the head, while currentSize tracks the
 * running byte total.
 */
package com.melvivik.testnav;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LruByteCache {

	private int maxSize;
	private int currentSize;
	private LinkedHashMap entries = new LinkedHashMap(0, .75f,
				true);	
	
	private static final Logger log = LoggerFactory
			.getLogger(LruByteCache.class);

	public LruByteCache(final int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized final void setMaxSize(int newSize) {
		if (newSize <= 0) {
			throw new IllegalArgumentException("newSize <= 0");
		}
		trimToSize(newSize);
		maxSize = newSize;		
	}

	public synchronized final byte[] get(final String key) {
		if (key == null) {
			return null;
		}
		return (byte[])entries.get(key);
	}

	public synchronized final byte[] put(final String key, final byte[] value) {
		if ((key == null) || (value == null)) {
			return null;
		} else {

			final int bytesInValue = value.length;
			currentSize += bytesInValue;

			// Example with maxSize 100: putting a (60) then b (50) makes currentSize 110, so a is
			// evicted and 50 remains; a single value over maxSize evicts everything, itself
			// included.
			final byte[] previous = (byte[])entries.put(key, value);

			if (previous != null) {
				currentSize -= previous.length;
			}

			trimToSize(maxSize);
			return previous;
		}
	}

	/**
	 * Synchronized, like get and put.
	 */
	public synchronized final boolean clear() {

		boolean success = false;

		try {
			currentSize = 0;
			entries.clear();
			success = true;
		} catch (Exception e) {
			log.warn("Unable to clear the lru cache : {}", e.getMessage());
		}
		return success;
	}

	public final boolean contains(final String key) {
		return entries.containsKey(key);
	}

	private void trimToSize(final int size) {

		while ((currentSize > size) && (!entries.isEmpty()))  {
			final
			Map.Entry toEvict =
					(Map.Entry)entries.entrySet().iterator().next();
			final String key = (String)toEvict.getKey();
			final byte[] bytesToRemove = (byte[])toEvict.getValue();
			entries.remove(key);
			final int bytesInValue = bytesToRemove.length;
			currentSize -= bytesInValue;
		}

		// Sanity check on the byte tally; it trips only if currentSize and the map disagree.
		if ((currentSize < 0) || ((entries.isEmpty())
				&& (currentSize != 0))) {
			throw new IllegalStateException("Cache has come undone");
		}
	}
}
