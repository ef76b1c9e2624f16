/*
 * Runs bridge commands asynchronously: each public request method packs its arguments into a
 * Request with a command name and a parameter map, adds it to a bounded request queue and returns
 * null at once. At construction a CommandMonitor and a PreloadMonitor are handed this processor
 * and their executors, and each is scheduled once on its own single-thread scheduler.
 * dispatchCommand routes a request by command name to the RequestHandler and gives the response to
 * the listener when the request has an id. Preload requests go into a second bounded queue.
 * refresh stops all four executors in a fixed order.
 */
package com.melvivik.testnav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueuedCommandProcessor extends RequestClient {

    private final static Logger logger = LoggerFactory.getLogger(QueuedCommandProcessor.class);

    /**
     * Raw queue of Request objects with capacity COMMAND_QUEUE_SIZE, filled by the request methods
     * below.
     */
    private final BlockingQueue requestQueue;
    private CommandMonitor commandMonitor;
    private ScheduledExecutorService commandMonitorExecutor;
    private ExecutorService commandExecutor;

    /**
     * Receives the preload requests passed to sendRequest; capacity RESPONSE_QUEUE_SIZE.
     */
    private final BlockingQueue responseQueue;
    private PreloadMonitor preloadMonitor;
    private ScheduledExecutorService preloadMonitorExecutor;
    private ExecutorService preloadExecutor;

    /**
     * Dispatches a command taken from the request queue and, if the request
     * carries a request id, passes the response to the listener.
     *
     * @param request
     *            From the incoming request queue
     */
    public final void dispatchCommand(Request request) {

        BridgeResponse result = null;
        // Commands are matched by exact string; a name that matches no branch leaves result null.
        if (request.getCommand().equals("getFromServer"))
            result = dispatcher.getFromServer(request);
        else if (request.getCommand().equals("postToServer"))
            result = dispatcher.postToServer(request);
        else if (request.getCommand().equals("saveResponseFile"))
            result = dispatcher.saveSRFFile(request);
        else if (request.getCommand().equals("loadResponseFile"))
            result = dispatcher.loadSRFFile(request);
        else if (request.getCommand().equals("deleteResponseFile"))
            result = dispatcher.deleteSRFFile(request);
        else if (request.getCommand().equals("writeLog"))
            dispatcher.writeLog(request);
        else if (request.getCommand().equals("setProxy"))
            result = dispatcher.setProxy(request);
        else if (request.getCommand().equals("cleanUp")) {
            // cleanUp runs the inherited shutdown, not refresh, and produces no response of its
            // own.
            shutdown();
        }

        // Only requests that carry a request id produce a callback; the id is copied onto the
        // response before listener.onResponse receives it.
        if (request.getRequestId() != null) {
            result.setRequestId(request.getRequestId());
            listener.onResponse(result);
        }
    }

    /**
     * Processes a preload item taken from the preload queue.
     *
     * @param item
     *            From the preload queue
     */
    public final void processPreload(PreloadItem item) {

        dispatcher.processPreloadItem(item);
    }

    /**
     * Capacities and pool sizes used by create: 200 pending commands, 1500 queued preloads and two
     * worker threads for each kind of work.
     */
    private static final int COMMAND_QUEUE_SIZE = 200;
    private static final int COMMAND_THREADS = 2;
    private static final int RESPONSE_QUEUE_SIZE = 1500;
    private static final int PRELOAD_THREADS = 2;

    /**
     * Every collaborator is supplied by create; the constructor links the monitors back to this
     * processor and starts them, so they are already scheduled when create returns.
     */
    private QueuedCommandProcessor(ResponseCache cache, ConfigSource configuration,
                                   StateStore stateStore, HttpClient timer, ResourceLoader loader,
                                   ResponseListener listener, RequestHandler dispatcher,
                                   WhiteList whiteList, BlockingQueue requestQueue,
                                   BlockingQueue responseQueue, ScheduledExecutorService commandMonitorExecutor,
                                   ScheduledExecutorService preloadMonitorExecutor, CommandMonitor commandMonitor,
                                   PreloadMonitor preloadMonitor, ExecutorService commandExecutor,
                                   ExecutorService preloadExecutor) {

        super(cache, configuration, stateStore, timer, loader, listener, dispatcher, whiteList);

        this.requestQueue = requestQueue;
        this.responseQueue = responseQueue;
        this.commandMonitorExecutor = commandMonitorExecutor;
        this.preloadMonitorExecutor = preloadMonitorExecutor;
        this.commandExecutor = commandExecutor;
        this.preloadExecutor = preloadExecutor;

        // setProcessor comes before scheduling so each monitor has its processor when it first
        // runs.
        commandMonitor.setProcessor(this);
        preloadMonitor.setProcessor(this);
        this.commandMonitor = commandMonitor;
        this.preloadMonitor = preloadMonitor;

        // schedule with zero delay runs each monitor once, straight away, on its own scheduler
        // thread.
        this.commandMonitorExecutor.schedule(this.commandMonitor, 0, TimeUnit.SECONDS);
        this.preloadMonitorExecutor.schedule(this.preloadMonitor, 0, TimeUnit.SECONDS);

    }

    /**
     * Creates a processor with its own command and preload queues, monitors
     * and executors.
     */
    public static QueuedCommandProcessor create(ResponseCache cache, ConfigSource configuration,
                                         StateStore stateStore, HttpClient timer, ResourceLoader loader,
                                         ResponseListener listener, RequestHandler dispatcher,
                                         WhiteList whiteList, int commandQueueSize, int preloadQueueSize) {
        // both size arguments are ignored, the queue sizes are fixed

        /* Commands */

        BlockingQueue requestQueue = new ArrayBlockingQueue<>(COMMAND_QUEUE_SIZE);
        // Each monitor gets a separate single-thread scheduler, so the command monitor and the
        // preload monitor never share a thread.
        ScheduledExecutorService commandMonitorExecutor = Executors.newSingleThreadScheduledExecutor();
        // Commands run on a fixed pool of COMMAND_THREADS threads made by CommandThreadFactory.
        ExecutorService commandExecutor =
                Executors.newFixedThreadPool(COMMAND_THREADS, new CommandThreadFactory());

        /* Preloads */

        BlockingQueue responseQueue = new ArrayBlockingQueue<>(RESPONSE_QUEUE_SIZE);
        ScheduledExecutorService preloadMonitorExecutor = Executors.newSingleThreadScheduledExecutor();
        ExecutorService preloadExecutor =
                Executors.newFixedThreadPool(PRELOAD_THREADS, new PreloadThreadFactory());

        // Each monitor receives the executor it submits work to; the processor is attached later
        // by the constructor through setProcessor.
        CommandMonitor commandMonitor = new CommandMonitor(commandExecutor, null);
        PreloadMonitor preloadMonitor = new PreloadMonitor(preloadExecutor, null);

        return new QueuedCommandProcessor(cache, configuration, stateStore, timer, loader,
                listener, dispatcher, whiteList, requestQueue, responseQueue, commandMonitorExecutor,
                preloadMonitorExecutor, commandMonitor, preloadMonitor, commandExecutor, preloadExecutor);
    }

    /**
     * Adds the request to the request queue to be handled later.
     * @param url
     * @param requestId
     * @return null, the response is delivered to the listener
     */
    @Override
    public final BridgeResponse fetchFromServer(String url, String requestId, Integer timeout) {

        // The "url" key is the one RequestHandler.getFromServer reads back.
        Map parameters = new HashMap<>();
        parameters.put("url", url);

        Request request = new Request("getFromServer", requestId, timeout, parameters);

        // add does not block: with 200 requests pending the ArrayBlockingQueue is full and add
        // throws IllegalStateException.
        requestQueue.add(request);

        // The real result arrives later through dispatchCommand and the listener.
        return null;
    }

    /**
     * Adds the request to the request queue to be handled later.
     */
    @Override
    public final BridgeResponse postToServer(String url, String requestId, Integer timeout,
                                             String postBody) {

        Map parameters = new HashMap<>();
        parameters.put("url", url);
        parameters.put("postBody", postBody);

        Request request = new Request("postToServer", requestId, timeout, parameters);

        requestQueue.add(request);

        return null;
    }

    /**
     * Removes all pending requests from the queue; null if there are none.
     */
    public final List drainRequests() {

        List requests = null;
        // If another consumer takes the last element between peek and poll, poll waits up to three
        // seconds and returns null, and that null is added to the list.
        while (requestQueue.peek() != null) {
            if (requests == null)
                requests = new ArrayList<Request>();
            try {
                requests.add(requestQueue.poll(3, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
            }
        }

        return requests;
    }

    /**
     * Works like drainRequests on the preload queue: returns the pending PreloadItem objects, or
     * null when there are none.
     */
    public final List drainResponses() {

        List responses = null;
        while (responseQueue.peek() != null) {
            if (responses == null)
                responses = new ArrayList<PreloadItem>();
            try {
                responses.add(responseQueue.poll(3, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
            }
        }

        return responses;

    }

    @Override
    public final BridgeResponse sendRequest(PreloadRequest request) {

        // The request places itself into responseQueue; nothing is fetched on this thread.
        request.deliverTo(responseQueue);

        return null;
    }

    /**
     * Shuts down the executors and monitors, waiting for in-flight work.
     */
    @Override
    public final void refresh() {
        // Each executor is shut down and given up to 10 seconds before its monitor is stopped and
        // its scheduler shut down; with four waits, a refresh can block for about 40 seconds.
        logger.debug("Shutting down thread pools");

        try {
            // shutdown refuses new tasks but lets already submitted ones finish; the result of
            // awaitTermination is not checked.
            commandExecutor.shutdown();
            commandExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait is only logged, and the remaining stages still run.
            logger.warn("Interrupted when shutting down command executor");
        }

        try {
            commandMonitor.stop();
            commandMonitorExecutor.shutdown();
            commandMonitorExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("Interrupted when shutting down command monitor");
        }

        try {
            preloadExecutor.shutdown();
            preloadExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("Interrupted when shutting down preload executor");
        }

        try {
            preloadMonitor.stop();
            preloadMonitorExecutor.shutdown();
            preloadMonitorExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("Interrupted when shutting down preload monitor");
        }

    }

    @Override
    public final BridgeResponse saveResponseFile(String fileName, String base64Key, String fileContents, Integer timeout) {

        // These keys match those read by RequestHandler.saveSRFFile.
        Map parameters = new HashMap<>();
        parameters.put("fileName", fileName);
        parameters.put("base64Key", base64Key);
        parameters.put("fileContents", fileContents);

        // This Request is built without a request id.
        Request request = new Request("saveResponseFile", timeout, parameters);
        requestQueue.add(request);

        return null;
    }

    @Override
    public final BridgeResponse loadResponseFile(String fileName, String base64Key, String version, Integer timeout) {

        // These keys match those read by RequestHandler.loadSRFFile; version picks the body format
        // there.
        Map parameters = new HashMap<>();
        parameters.put("fileName", fileName);
        parameters.put("base64Key", base64Key);
        parameters.put("version", version);

        Request request = new Request("loadResponseFile", timeout, parameters);
        requestQueue.add(request);

        return null;
    }

    @Override
    public final BridgeResponse deleteResponseFile(String filename, Integer timeout) {

        // The key is "fileName" even though the argument is spelled filename, matching
        // RequestHandler.deleteSRFFile.
        Map parameters = new HashMap<>();
        parameters.put("fileName", filename);

        Request request = new Request("deleteResponseFile", timeout, parameters);
        requestQueue.add(request);

        return null;
    }

    @Override
    public final BridgeResponse setProxyConfig(String testUrl, String proxyAddress, String ignoreSslErrors, Integer timeout) {

        Map parameters = new HashMap<>();
        parameters.put("testUrl", testUrl);
        parameters.put("proxyAddress", proxyAddress);
        // The key must stay "proxyTestIgnoreSSLErrors" because RequestHandler.setProxy reads it
        // under that name.
        parameters.put("proxyTestIgnoreSSLErrors", ignoreSslErrors);

        Request request = new Request("setProxy", timeout, parameters);
        requestQueue.add(request);

        return null;
    }
}
