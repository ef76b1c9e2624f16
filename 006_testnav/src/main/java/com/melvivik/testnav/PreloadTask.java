package com.melvivik.testnav;

/**
 * Runs one preload response through the dispatcher on a pool thread.
 */
public final class PreloadTask implements Runnable {

  private AgentEnvelope item;
  private CommandDispatcher processor;

  public PreloadTask(AgentEnvelope item, CommandDispatcher processor) {
    this.item = item;
    this.processor = processor;
  }

  @Override
  public final void run() {

    // If the current thread name does not start with "PRELOAD" then assign the thread a name
    if (!Thread.currentThread().getName().startsWith("PRELOAD")) {
      // Only names PRELOAD-1 or PRELOAD-2, so these names are not unique.
      long idNum = (Thread.currentThread().getId() % 2) + 1;
      Thread.currentThread().setName("PRELOAD-" + idNum);
    }

    processor.handleMessage(item);
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    // Equality depends on the item alone; the dispatcher is ignored.
    result = prime * result + ((item == null) ? 0 : item.hashCode());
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
    PreloadTask other = (PreloadTask) obj;
    if (item == null) {
      if (other.item != null) {
        return false;
      }
    } else if (!item.equals(other.item)) {
      return false;
    }
    return true;
  }

}
