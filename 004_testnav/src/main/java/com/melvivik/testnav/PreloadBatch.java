/*
 * Tracks the preload requests of one numbered batch and reports the batch's outcome once to the
 * owning ServerBridge's listener. Requests are added to pending, copied into a work queue with
 * enqueuePending, and each finished request calls recordSuccess or recordFailure. The first
 * failure, or the success that empties pending, builds the CommandResponse and sets done, so later
 * calls return null. results maps each request URL to its headers.
 */
package com.melvivik.testnav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public final class PreloadBatch {
    private ServerBridge owner;
    private boolean done;
    private Integer batchId;
    /**
     * Requests not yet finished; removal relies on PreloadRequest.equals.
     */
    private List pending;
    private Map results;

    public PreloadBatch(ServerBridge serverbridge, Integer integer)
    {
        done = false;
        results = new HashMap();
        owner = serverbridge;
        batchId = integer;
        pending = new ArrayList();
    }

    public final PreloadBatch addRequest(PreloadRequest preloadrequest)
    {
        pending.add(preloadrequest);
        return this;
    }

    /**
     * Example: in a batch of three the first two successes return null and the third returns the
     * success response.
     */
    public final synchronized CommandResponse recordSuccess(PreloadRequest preloadrequest)
    {
        results.put(preloadrequest.getUrl(), preloadrequest.getHeaders());
        pending.remove(preloadrequest);
        // done blocks a second response, e.g. a success arriving after a failure has already
        // cleared pending.
        if(!done && pending.size() == 0)
        {
            CommandResponse commandresponse = new CommandResponse(true, batchId, "Preload successfully completed", results);
            if(owner.getListener() != null)
                owner.getListener().onResponse(commandresponse);
            done = true;
            return commandresponse;
        } else
        {
            return null;
        }
    }

    public final synchronized CommandResponse recordFailure(PreloadRequest preloadrequest, String s)
    {
        results.put(preloadrequest.getUrl(), preloadrequest.getHeaders());
        // Clearing pending drops the other requests, so their later results are still recorded but
        // return null.
        pending.clear();
        if(!done)
        {
            CommandResponse commandresponse = new CommandResponse(false, batchId, (new StringBuilder("Preload process failed : ")).append(s).toString(), results);
            if(owner.getListener() != null)
                owner.getListener().onResponse(commandresponse);
            done = true;
            return commandresponse;
        } else
        {
            return null;
        }
    }

    /**
     * Adds each pending request in list order; BlockingQueue.add throws IllegalStateException on a
     * full bounded queue, stopping partway.
     */
    public final void enqueuePending(BlockingQueue blockingqueue)
    {
        java.util.Iterator iterator = pending.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            PreloadRequest preloadrequest = (PreloadRequest)iterator.next();
            blockingqueue.add(preloadrequest);
        } while(true);
    }

    public final boolean isDone()
    {
        return done;
    }

    /**
     * Returns the live list, so callers see later removals.
     */
    public final List getPending()
    {
        return pending;
    }

    public final Integer getBatchId()
    {
        return batchId;
    }

    /**
     * Built from mutable state, so the hash changes as requests finish and results arrive.
     */
    public final int hashCode()
    {
        int i = 1;
        i = 31 * i + (done ? 1231 : 1237);
        i = 31 * i + (batchId != null ? batchId.hashCode() : 0);
        i = 31 * i + (pending != null ? pending.hashCode() : 0);
        i = 31 * i + (results != null ? results.hashCode() : 0);
        return i;
    }

    public final boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        PreloadBatch preloadbatch = (PreloadBatch)obj;
        if(done != preloadbatch.done)
            return false;
        if(batchId == null)
        {
            if(preloadbatch.batchId != null)
                return false;
        } else
        if(!batchId.equals(preloadbatch.batchId))
            return false;
        if(pending == null)
        {
            if(preloadbatch.pending != null)
                return false;
        } else
        if(!pending.equals(preloadbatch.pending))
            return false;
        if(results == null)
        {
            if(preloadbatch.results != null)
                return false;
        } else
        if(!results.equals(preloadbatch.results))
            return false;
        return true;
    }
}
