/*
 * Size-bounded cache of byte arrays keyed by string. When the summed array lengths exceed maxSize,
 * it evicts the least recently used entries. currentSize tracks that sum through put, eviction and
 * clear, always under the instance lock.
 */
package com.melvivik.testnav;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LruByteCache
{
  private static final Logger log = LoggerFactory.getLogger(LruByteCache.class);
  
  private LinkedHashMap entries;
  
  /**
   * Total length in bytes of all cached arrays.
   */
  private int currentSize;
  
  private int maxSize;
  
  public LruByteCache(int maxSize)
  {
    // access-ordered, so the first entry is always the least recently used
    entries = new LinkedHashMap(0, 0.75F, true);
    this.maxSize = maxSize;
  }
  

  /**
   * Trims before storing the new limit, so a smaller size takes effect at once.
   */
  public final synchronized void resize(int size)
  {
    if (size <= 0) {
      throw new IllegalArgumentException("newSize <= 0");
    }
    trimToSize(size);
    maxSize = size;
  }
  

  public final synchronized byte[] get(String key)
  {
    // A null key returns null, the same as a miss. A hit counts as an access and moves the entry
    // to the most recent end.
    if (key == null) {
      return null;
    }
    

    return (byte[])entries.get(key);
  }
  

  public final synchronized byte[] put(String key, byte[] val)
  {
    if ((key == null) || (val == null)) {
      return null;
    }
    
    // Example: maxSize is 100 with 60 bytes cached, and 50 bytes go in under a new key, giving
    // 110. The oldest entries are then evicted until the total is at most 100. A value longer than
    // maxSize is itself evicted, which leaves the cache empty.
    currentSize += val.length;
    byte[] previous = (byte[])entries.put(key, val);
    if (previous != null) {
      currentSize -= previous.length;
    }
    
    trimToSize(maxSize);
    
    return previous;
  }
  

  public final synchronized boolean clear()
  {
    try
    {
      currentSize = 0;
      entries.clear();
      return true;
    } catch (Exception e) {
      log.warn("Unable to clear the lru cache : {}", e.getMessage());
    }
    return false;
  }
  

  public final synchronized boolean contains(String key)
  {
    return entries.containsKey(key);
  }
  

  private void trimToSize(int maxSize)
  {
    while ((currentSize > maxSize) && (!entries.isEmpty())) {
      Map.Entry toEvict = (Map.Entry)entries.entrySet().iterator().next();
      String key = (String)toEvict.getKey();
      byte[] value = (byte[])toEvict.getValue();
      entries.remove(key);
      currentSize -= value.length;
    }
    
    // A negative total, or a non-zero total with no entries, means the byte count no longer
    // matches the contents.
    if ((currentSize < 0) || ((entries.isEmpty()) && (currentSize != 0))) {
      throw new IllegalStateException("Cache has come undone");
    }
  }
}
