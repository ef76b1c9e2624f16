package com.melvivik.testnav;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The CommandThreadFactory gives command threads unique IDs and configures
 * them similar to the default thread factory from Executors.
 */
public final class CommandThreadFactory implements ThreadFactory {

  /**
   * The static atomic pool number used to keep IDs of command thread
   * pools ascending.
   */
  private static final AtomicInteger poolNumber = new AtomicInteger(1);

  /**
   * The group to associate the thread pool with.
   */
  private final ThreadGroup group;

  /**
   * A thread id counter for individual thread ID generation.
   */
  private final AtomicInteger threadNumber = new AtomicInteger(1);

  /**
   * The thread name prefix to use for all command threads.
   */
  private final String namePrefix;

  /**
   * Create a new thread factory that can be used to create named
   * command threads.
   */
  public CommandThreadFactory() {
    SecurityManager s = System.getSecurityManager();
    // Same group choice as the Executors default thread factory.
    group =
        (s != null) ? s.getThreadGroup() : Thread.currentThread()
            .getThreadGroup();
    // The static counter gives each factory a distinct prefix, e.g. "COMMAND-1-" then
    // "COMMAND-2-".
    namePrefix =
        "COMMAND-" + poolNumber.getAndIncrement() + "-";
  }

  @Override
  public final Thread newThread(Runnable r) {
    Thread t =
        new Thread(group, r, namePrefix + threadNumber.getAndIncrement(),
            0);
    // Threads are forced non-daemon, so a running pool keeps the JVM alive until shut down.
    if (t.isDaemon()) {
      t.setDaemon(false);
    }
    if (t.getPriority() != Thread.NORM_PRIORITY) {
      t.setPriority(Thread.NORM_PRIORITY);
    }
    return t;
  }

}
