package com.melvivik.testnav;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Runs on the preload monitor thread of a ServerRequestQueue: hands each queued preload item to
 * the worker pool, which routes it to the request processor.
 */
public class PreloadMonitor extends CommandMonitor {

    public PreloadMonitor(ExecutorService executor, ServerRequestQueue requestQueue) {
        super(executor, requestQueue);
    }

    @Override
    protected List drain() {
        return requestQueue.drainFileResults();
    }

    @Override
    protected void handle(Object item) {
        requestQueue.routeResult((AgentEnvelope) item);
    }
}
