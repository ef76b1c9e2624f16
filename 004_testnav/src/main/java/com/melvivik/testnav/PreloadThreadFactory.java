package com.melvivik.testnav;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PreloadThreadFactory implements ThreadFactory {

  private static final AtomicInteger poolNumber = new AtomicInteger(1);
  private final ThreadGroup group;
  private final AtomicInteger threadNumber = new AtomicInteger(1);
  private final String namePrefix;

  public PreloadThreadFactory() {
    SecurityManager s = System.getSecurityManager();
    this.group = s != null
                 ? s.getThreadGroup()
                 :
                 Thread.currentThread().getThreadGroup();
    this.namePrefix = "PRELOAD-" +
        poolNumber.getAndIncrement() +
        "-";
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
    if (t.isDaemon()) {
      t.setDaemon(false);
    }
    if (t.getPriority() != Thread.NORM_PRIORITY) {
      t.setPriority(Thread.NORM_PRIORITY);
    }
    return t;
  }
}
