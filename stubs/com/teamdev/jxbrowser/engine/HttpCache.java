// Stand-in for the embedded browser library: the HTTP cache, empty as nothing is fetched; clearing completes at once.
package com.teamdev.jxbrowser.engine;

import java.util.concurrent.CompletableFuture;

public final class HttpCache {

    HttpCache() {
    }

    public CompletableFuture<Void> clear() {
        Engine.LOG.info("engine: http cache cleared");
        return CompletableFuture.completedFuture(null);
    }

    public void clearDiskCache(Runnable done) {
        Engine.LOG.info("engine: disk cache cleared");
        done.run();
    }
}
