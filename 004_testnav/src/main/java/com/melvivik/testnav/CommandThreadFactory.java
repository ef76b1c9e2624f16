/*
 * Creates non-daemon, normal-priority threads named COMMAND-<factory number>-<thread number>,
 * which CommandTask recognises by their prefix.
 */
package com.melvivik.testnav;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommandThreadFactory implements ThreadFactory {
    /**
     * Static, so each new factory takes the next number; the second factory's first thread is
     * COMMAND-2-1.
     */
    private static final AtomicInteger poolNumber = new AtomicInteger(1);
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    public CommandThreadFactory()
    {
        SecurityManager securitymanager = System.getSecurityManager();
        // Uses the security manager's thread group when one is installed, otherwise the creating
        // thread's group.
        group = securitymanager != null ? securitymanager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = (new StringBuilder("COMMAND-")).append(poolNumber.getAndIncrement()).append("-").toString();
    }

    public final Thread newThread(Runnable runnable)
    {
        Thread thread;
        // Stack size 0 lets the JVM choose; daemon status and priority inherited from the creating
        // thread are reset so pool threads come out the same whichever thread triggers creation.
        if((thread = new Thread(group, runnable, namePrefix + threadNumber.getAndIncrement(), 0L)).isDaemon())
            thread.setDaemon(false);
        if(thread.getPriority() != 5)
            thread.setPriority(5);
        return thread;
    }
}
