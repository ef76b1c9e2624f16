package com.melvivik.testnav;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Runs on the command monitor thread of a ServerRequestQueue: takes the queued commands and hands
 * each to the worker pool, which executes it on the queue. Sleeps half a second while nothing waits.
 */
public class CommandMonitor implements Runnable {

    private final ExecutorService executor;

    protected ServerRequestQueue requestQueue;

    private volatile boolean running = true;

    public CommandMonitor(ExecutorService executor, ServerRequestQueue requestQueue) {
        this.executor = executor;
        this.requestQueue = requestQueue;
    }

    public final void setRequestQueue(ServerRequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public final void stop() {
        running = false;
    }

    protected List drain() {
        return requestQueue.drainCommands();
    }

    protected void handle(Object item) {
        requestQueue.executeCommand((AgentCommand) item);
    }

    @Override
    public final void run() {
        while (running) {
            List items = drain();
            if (items == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }
            for (Object item : items) {
                executor.execute(() -> handle(item));
            }
        }
    }
}
