package com.melvivik.testnav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * The PreloadBatch keeps track of the items that still need to be preloaded for a
 * given batch of resources, so that a batch can be handled as a logical unit of work
 * for preloading.
 */
public final class PreloadBatch {

  private RequestDispatcher owner;
  private Integer batchId;
  private boolean completed = false;
  
  /**
   * Items are removed by equals() on AgentEnvelope, so two equal envelopes in one batch are both
   * cleared by a single remove only once each; the list starts empty and is never null.
   */
  private List pendingItems;
  /**
   * Keyed by agent id, so a later item with the same id overwrites the earlier data; failed items
   * are recorded here too.
   */
  private Map results = new HashMap();

  /**
   * Initialize a preload batch so that it is associated with the owning dispatcher
   * and does not have any pending items to process.  
   * 
   * @param owner                   The RequestDispatcher that is managing this batch.
   * @param batchId                 A batch request ID that can be used to determine which batch this represents.
   */
  public PreloadBatch(RequestDispatcher owner, Integer batchId) {

    this.owner = owner;
    this.batchId = batchId;

    this.pendingItems = new ArrayList();

  }

  /**
   * Append an item in the batch to process.  Method chaining can be used (return the PreloadBatch).
   * 
   * @param item              An AgentEnvelope item to add to the batch for processing.
   * @return                  The PreloadBatch itself (enabling method chaining).
   */
  public final PreloadBatch addItem(AgentEnvelope item) {

    pendingItems.add(item);

    return this;

  }

  /**
   * Mark an AgentEnvelope item as having been fully preloaded.
   * 
   * @param item        AgentEnvelope that has been fully preloaded.
   * @return            An AgentResult to indicate that the batch itself has finished preloading, or null if
   *                    the batch still has pending items to process or has already completed.
   */
  public final synchronized AgentResult markItemDone(AgentEnvelope item) {

    // Stays null unless this call is the one that finishes the batch, so callers can tell the
    // single completing call apart.
    AgentResult completedResult = null;

    // Recorded before removal, so data is kept even when the item was not pending or the batch
    // already completed.
    results.put(item.getAgentId(), item.getData());

    pendingItems.remove(item);

    // The completed flag makes the success result and listener call happen at most once, even if
    // more items are marked done later.
    if (!completed && pendingItems.size() == 0) {
      completedResult = new AgentResult(true, batchId, "Preload successfully completed", results);
      if (owner.getListener() != null) {
        owner.getListener().onPreloadResult(completedResult);
      }

      // Set after the listener runs, but the method is synchronized so no second completion can
      // interleave.
      completed = true;
    }

    return completedResult;
  }

  /**
   * Mark this preload batch as having failed with errors on an item.
   * 
   * @param item              An AgentEnvelope that failed when preloading.
   * @param message           An error message regarding the problem.
   * @return                  An AgentResult describing the failure, or null if the batch had already completed.
   */
  public final synchronized AgentResult fail(AgentEnvelope item, String message) {

    AgentResult completedResult = null;

    results.put(item.getAgentId(), item.getData());
    
    // A single failure drops every remaining item, so enqueueAll afterwards adds nothing.
    pendingItems.clear();

    // If the batch already succeeded or failed, no second result is produced or sent to the
    // listener.
    if (!completed) {
      completedResult = new AgentResult(false, batchId, "Preload process failed : " + message, results);
      if (owner.getListener() != null) {
        owner.getListener().onPreloadResult(completedResult);
      }

      completed = true;
    }

    return completedResult;

  }

  /**
   * Add all non-processed AgentEnvelopes in the batch to a queue for completion.
   * 
   * @param queue             The queue that receives the pending items.
   */
  public final void enqueueAll(BlockingQueue queue) {

    // Not synchronized, while markItemDone and fail modify this list under the lock.
    for (AgentEnvelope item : (List<AgentEnvelope>)pendingItems) {
      queue.add(item);
    }

  }

  /**
   * Return true if the batch has completed.
   * 
   * @return          True once the batch has succeeded or failed.
   */
  public final boolean isCompleted() {
    return completed;
  }

  /**
   * Return a list of the pending items.  This list should be treated as read-only.
   * 
   * @return          A List of AgentEnvelope objects that are still pending.
   */
  public final List getPendingItems() {
    return pendingItems;
  }

  /**
   * Return the ID of the batch.
   * 
   * @return          Integer ID for the batch.
   */
  public final Integer getBatchId() {
    return batchId;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    // Includes mutable state, so the hash changes as items finish; do not keep a batch in a hash
    // set while it is in progress.
    result = prime * result + (completed ? 1231 : 1237);
    result = prime * result + ((batchId == null) ? 0 : batchId.hashCode());
    result = prime * result + ((pendingItems == null) ? 0 : pendingItems.hashCode());
    result = prime * result + ((results == null) ? 0 : results.hashCode());
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    PreloadBatch other = (PreloadBatch) obj;
    if (completed != other.completed) {
      return false;
    }
    if (batchId == null) {
      if (other.batchId != null) {
        return false;
      }
    } else if (!batchId.equals(other.batchId)) {
      return false;
    }
    if (pendingItems == null) {
      if (other.pendingItems != null) {
        return false;
      }
    } else if (!pendingItems.equals(other.pendingItems)) {
      return false;
    }
    if (results == null) {
      if (other.results != null) {
        return false;
      }
    } else if (!results.equals(other.results)) {
      return false;
    }
    return true;
  }

  
  
}
