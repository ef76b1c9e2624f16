/*
 * Tracks one preload made of several items and reports its outcome once. Items are added to a
 * pending list and can be copied into a work queue. Marking an item loaded or failed records its
 * headers in a URL-keyed map. The first failure, or the load that empties the list, builds an
 * AgentResult with the callback id and that map, passes it to the owner's listener if there is
 * one, and sets completed so later marks return null. Only the two mark methods are synchronized;
 * addItem and enqueueAll share no lock with them.
 */
package com.melvivik.testnav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Wrapper to track the state of a preload operation and help with queuing.
 * 
 */
public final class PreloadTracker {
  
  
  private RequestDispatcher owner;
    
  private Integer callbackId;
  
  private boolean completed = false;
  
  /**
   * Maps each URL to its item headers. This same map instance is handed to the AgentResult, so
   * entries recorded after completion also show up in that result.
   */
  private Map results;
  
  /**
   * Items still to process. Items are removed as they load; the list is
   * cleared when any item fails.
   */
  private List pending;
  
  public PreloadTracker (RequestDispatcher owner, Integer callbackId) {
    
    this.results = new HashMap();
	this.owner = owner;
    this.callbackId = callbackId;
    this.pending = new ArrayList();
    
  }
  
  /**
   * Returns this so calls can chain. Duplicates are allowed, and each copy must be marked loaded
   * before the list empties.
   */
  public final PreloadTracker addItem (PreloadItem item) {
    
    pending.add(item);
    return this;
    
  }
  
  /**
   * Example: with three items added, the first two loads return null and the third empties the
   * list and returns the success result. Loading an item that is not in the list still records its
   * headers, and if the list is already empty that call completes the preload.
   */
  public synchronized final AgentResult markItemLoaded (PreloadItem item) {
    
    /*
     * Record the item's headers under its URL.
     */
    results.put(item.getUrl(), item.getItemHeaders());
    
    pending.remove(item);
    // The completed check stops a second report: after a failure has cleared the list, a late load
    // sees size 0 but returns null.
    if( !completed && pending.size() == 0 ) {
    	AgentResult tr = new AgentResult(true, callbackId, "Preload successfully completed", results);
		// The listener is called while this tracker's lock is held and before completed is set.
		if( this.owner.getListener() != null )
			this.owner.getListener().onPreloadResult(tr);
    	completed = true;
    	return tr;
    }
    
    /* not completed by this item */
    return null;
    
  }
  
  public synchronized final AgentResult markItemFailed (PreloadItem item, String cause) {
    
    /*
     * Record the item's headers under its URL.
     */
    results.put(item.getUrl(), item.getItemHeaders());
    
    // Clearing makes pending report nothing left, even though copies may still sit in a queue
    // filled by enqueueAll.
    pending.clear();
    if( !completed ) {
    	// For example, the cause "timeout" gives the message "Preload process failed : timeout".
    	AgentResult tr = new AgentResult(false, callbackId, new StringBuilder("Preload process failed : ").append(cause).toString(), results);
		if( this.owner.getListener() != null )
			this.owner.getListener().onPreloadResult(tr);
    	completed = true;
    	return tr;
    }
    
    /* already completed */
    return null;
    
  }
  
  /**
   * Uses add, which throws IllegalStateException on a full bounded queue and leaves the items
   * added before it in the queue. The pending list itself is not changed.
   */
  public final void enqueueAll (BlockingQueue queue) {
    
    for( Object preloadItem : pending )
      queue.add(preloadItem);
    
  }

  
  public final boolean isCompleted() {
    return completed;
  }
  
  /**
   * Returns the live list, not a copy; changes made through it bypass the synchronized mark
   * methods.
   */
  public final List getPending() {
    return pending;
  }
  
  public final Integer getCallbackId() {
    return callbackId;
  }

  
  /**
   * Hashing covers state that changes as items are marked, so a tracker's hash code shifts over
   * its life; owner is not part of equality.
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (completed ? 1231 : 1237);
    result = prime * result + ((callbackId == null) ? 0 : callbackId.hashCode());
    result = prime * result + ((pending == null) ? 0 : pending.hashCode());
    result = prime * result + ((results == null) ? 0 : results.hashCode());
    return result;
  }

  
  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PreloadTracker other = (PreloadTracker) obj;
    if (completed != other.completed)
      return false;
    if (callbackId == null) {
      if (other.callbackId != null)
        return false;
    } else if (!callbackId.equals(other.callbackId))
      return false;
    if (pending == null) {
      if (other.pending != null)
        return false;
    } else if (!pending.equals(other.pending))
      return false;
    if (results == null) {
      if (other.results != null)
        return false;
    } else if (!results.equals(other.results))
      return false;
    return true;
  }
  
  

}
