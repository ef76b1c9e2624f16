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

/**
 * Queues up requests for the base RequestDispatcher to work on in separate threads.
 *
 */
public class ServerRequestQueue extends RequestDispatcher {

    /**
     * Callers only enqueue work and return null right away. The monitors drain the queues, and
     * results for commands come back through executeCommand.
     */
    private static final Logger log = LoggerFactory.getLogger(ServerRequestQueue.class);


    private final BlockingQueue requestQueue;

    private final BlockingQueue fileQueue;

    private CommandMonitor commandMonitor;

    private PreloadMonitor preloadMonitor;

    private ScheduledExecutorService commandMonitorExecutor;

    private ScheduledExecutorService preloadMonitorExecutor;

    private ExecutorService commandExecutor;

    private ExecutorService preloadExecutor;


    /**
     * Executes a queued command using the RequestProcessor
     *
     * @param commandEntry The command to be executed
     */
    public final void executeCommand(AgentCommand commandEntry) {

        AgentResult response = null;

        // Names must match the strings used when commands are queued below. An unknown name runs
        // nothing and leaves response null.
        if (commandEntry.getCommand().equals("getFromServer")) {

            response = processor.getFromServer(commandEntry);

        } else if (commandEntry.getCommand().equals("postToServer")) {

            response = processor.postToServer(commandEntry);

        } else if (commandEntry.getCommand().equals("saveResponseFile")) {

            response = processor.saveSRFFile(commandEntry);

        } else if (commandEntry.getCommand().equals("loadResponseFile")) {

            response = processor.loadSRFFile(commandEntry);

        } else if (commandEntry.getCommand().equals("deleteResponseFile")) {

            response = processor.deleteSRFFile(commandEntry);

        } else if (commandEntry.getCommand().equals("writeLog")) {

            // writeLog and cleanUp produce no response object.
            RequestProcessor.logDebug(commandEntry);

        } else if (commandEntry.getCommand().equals("setProxy")) {

            response = processor.setProxy(commandEntry);

        } else if (commandEntry.getCommand().equals("cleanUp")) {

            resetSession();

        }

        // The listener is told only when the command carries a callback ID.
        if (commandEntry.getCallbackId() != null) {
            response.setCallbackId(commandEntry.getCallbackId());
            listener.onResponse(response);
        }
    }

    /**
     * Routes the result from preload back into the server request handler directly
     *
     * @param resultEntry The preload result
     */
    public final void routeResult(AgentEnvelope resultEntry) {
        // Runs on the calling thread, not on a queue worker.
        processor.processPreloadItem(resultEntry);
    }

    private ServerRequestQueue(ResponseCache sessionCache, TextCipher cryptoService, SessionRepository networkInfo, HttpTransport httpClient, SettingsSource testNavConfig, ResponseListener clientOptions, RequestProcessor sessionCacheMonitor, ServerConfig deviceInfo, BlockingQueue requestQueue, BlockingQueue fileQueue, ScheduledExecutorService commandMonitorExecutor, ScheduledExecutorService preloadMonitorExecutor, CommandMonitor commandMonitor, PreloadMonitor preloadMonitor, ExecutorService commandExecutor, ExecutorService preloadExecutor) {
        super(sessionCache, cryptoService, networkInfo, httpClient, testNavConfig, clientOptions, sessionCacheMonitor, deviceInfo);

        this.requestQueue = requestQueue;

        this.fileQueue = fileQueue;

        this.commandMonitorExecutor = commandMonitorExecutor;
        this.preloadMonitorExecutor = preloadMonitorExecutor;

        this.commandExecutor = commandExecutor;
        this.preloadExecutor = preloadExecutor;

        // The back-references are set before scheduling. A delay of zero starts the monitors at
        // once, so they must not run before they know this queue.
        commandMonitor.setRequestQueue(this);
        preloadMonitor.setRequestQueue(this);

        this.commandMonitor = commandMonitor;
        this.preloadMonitor = preloadMonitor;

        // schedule runs each monitor once, immediately. The executor does not repeat it.
        this.commandMonitorExecutor.schedule(this.commandMonitor, 0, TimeUnit.SECONDS);
        this.preloadMonitorExecutor.schedule(this.preloadMonitor, 0, TimeUnit.SECONDS);

    }


    /**
     * Create the server request queue with a command queue of 200 entries and a preload result queue
     * of 1500 entries, each served by a monitor thread and a pool of two worker threads
     *
     * @param serverRequestHandler The handler to route commands and preload items to
     * @param deviceInfo           Reference to the ServerConfig instance
     * @param maxQueueSize         Not used, the command queue size is fixed
     * @param maxResultQueueSize   Not used, the preload result queue size is fixed
     * @return A new instance of the server request queue
     */
    public static ServerRequestQueue create(TieredCache sessionCache, KeyedCipherService cryptoService, SrfServiceImpl networkInfo, CachingHttpClient httpClient, HttpServerManager testNavConfig, MessageRouter clientOptions, RequestProcessor serverRequestHandler, ServerConfig deviceInfo, int maxQueueSize, int maxResultQueueSize) {
        // The caller's value is replaced, so the command queue always holds 200 entries.
        maxQueueSize = 200;
        BlockingQueue requestQueue = new ArrayBlockingQueue(maxQueueSize);
        ScheduledExecutorService scheduledCommandThread = Executors.newSingleThreadScheduledExecutor();
        // Two worker threads per pool, one pool for commands and one for preload work.
        ExecutorService commandExecutor = Executors.newFixedThreadPool(2, new CommandThreadFactory());

        // The caller's value is replaced, so the preload result queue always holds 1500 entries.
        maxResultQueueSize = 1500;
        BlockingQueue fileQueue = new ArrayBlockingQueue(maxResultQueueSize);
        ScheduledExecutorService scheduledPreloadThread = Executors.newSingleThreadScheduledExecutor();
        ExecutorService preloadExecutor = Executors.newFixedThreadPool(2, new PreloadThreadFactory());

        CommandMonitor commandMonitor = new CommandMonitor(commandExecutor, null);
        PreloadMonitor preloadMonitor = new PreloadMonitor(preloadExecutor, null);
        return new ServerRequestQueue(sessionCache == null ? null : sessionCache, cryptoService == null ? null : cryptoService, networkInfo == null ? null : networkInfo, httpClient == null ? null : httpClient, testNavConfig == null ? null : testNavConfig, clientOptions == null ? null : clientOptions, serverRequestHandler, deviceInfo, requestQueue, fileQueue, scheduledCommandThread, scheduledPreloadThread, commandMonitor, preloadMonitor, commandExecutor, preloadExecutor);

    }

    /**
     * Queues a GET command for processing in the worker thread
     *
     * @param url                 The URL to retrieve
     * @param correlationID       A unique ID which identifies this request
     * @param serverRequestEntity Value passed along with the command
     * @return Always null
     */
    @Override
    public final AgentResult fetchFromServer(String url, String correlationID, Integer serverRequestEntity) {
        // The method returns before the request runs. The result arrives later through
        // executeCommand.
        HashMap params = new HashMap();
        params.put("url", url);

        AgentCommand command = new AgentCommand("getFromServer", correlationID, serverRequestEntity, params);
        // add throws IllegalStateException when 200 commands are already waiting; it does not
        // block.
        requestQueue.add(command);

        return null;
    }

    /**
     * Queues a POST command for processing in the worker thread
     *
     * @param url                 The URL to post to
     * @param correlationID       A unique ID which identifies this request
     * @param serverRequestEntity Value passed along with the command
     * @param postBody            The data with which to POST to the URL
     * @return Always null
     */
    @Override
    public final AgentResult postToServer(String url, String correlationID, Integer serverRequestEntity, String postBody) {
        Map params = new HashMap();
        params.put("url", url);
        params.put("postBody", postBody);

        AgentCommand command = new AgentCommand("postToServer", correlationID, serverRequestEntity, params);
        requestQueue.add(command);

        return null;
    }

    /**
     * Returns the outbound server request commands.  The command monitor thread uses this to access
     * the list of waiting commands
     * @return The list of commands, or null if there are none
     */
    public final List drainCommands() {
        // Returns null, never an empty list, when nothing is waiting. The loop keeps going while
        // peek sees items, so commands added during the drain are taken too.
        List commandList = null;
        while (requestQueue.peek() != null) {
            if (commandList == null) {
                commandList = new ArrayList();
            }
            try {
                AgentCommand command = (AgentCommand)requestQueue.poll(3, TimeUnit.SECONDS);
                commandList.add(command);
            } catch (InterruptedException ex) {
            }
        }
        return commandList;
    }

    /**
     * Returns the list of preload result items
     * @return The list of preload result items, or null if there are none
     */
    public final List drainFileResults() {
        // Same rules as drainCommands, applied to the 1500-entry preload result queue.
        List preloadResultList = null;
        while (fileQueue.peek() != null) {
            if (preloadResultList == null) {
                preloadResultList = new ArrayList();
            }
            try {
                AgentEnvelope result = (AgentEnvelope)fileQueue.poll(3, TimeUnit.SECONDS);
                preloadResultList.add(result);
            } catch (InterruptedException ex) {
            }
        }
        return preloadResultList;
    }

    /**
     * Queues up preload items
     *
     * @param queueVisitor Adds its items to the preload result queue
     * @return Always null
     */
    @Override
    public final AgentResult processPreloadBatch(PreloadBatch queueVisitor) {
        // The batch adds its items to fileQueue itself, within that queue's fixed 1500-entry
        // capacity.
        queueVisitor.enqueueAll(fileQueue);
        return null;
    }

    /**
     * Shutdown thread pools and wait for any processing to finish
     */
    @Override
    public final void shutdown() {
        // Each stage waits at most 10 seconds, so shutdown can take up to 40 seconds. An interrupt
        // cuts short only the stage it hits; the remaining stages still run.
        log.debug("Shutting down thread pools");
        try {
            commandExecutor.shutdown();
            commandExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            log.warn("Interrupted when shutting down command executor");
        }
        try {
            commandMonitor.stop();
            commandMonitorExecutor.shutdown();
            commandMonitorExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            log.warn("Interrupted when shutting down command monitor");
        }
        try {
            preloadExecutor.shutdown();
            preloadExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            log.warn("Interrupted when shutting down preload executor");
        }
        try {
            preloadMonitor.stop();
            preloadMonitorExecutor.shutdown();
            preloadMonitorExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            log.warn("Interrupted when shutting down preload monitor");
        }
    }

    /**
     * Adds the item to the request queue for processing in the worker thread
     *
     * @param fileName       The name of the file to write
     * @param base64Key      The key used for the file contents
     * @param fileContents   The contents of the file
     * @param correlationID  The unique ID for the request
     * @return Always null
     */
    @Override
    public final AgentResult saveResponseFile(String fileName, String base64Key, String fileContents, Integer correlationID) {
        Map params = new HashMap();
        params.put("fileName", fileName);
        params.put("base64Key", base64Key);
        params.put("fileContents", fileContents);

        // The file contents and the key travel together as strings in the command's parameter map.
        AgentCommand command = new AgentCommand("saveResponseFile", correlationID, params);
        requestQueue.add(command);

        return null;
    }

    /**
     * Queues a command to load a response file for processing in the worker thread
     *
     * @param fileName      The name of the file to load
     * @param base64Key     The encryption key
     * @param version       Version of the file
     * @param correlationID A unique request ID used to correlate requests and responses
     * @return Always null
     */
    @Override
    public final AgentResult loadResponseFile(String fileName, String base64Key, String version, Integer correlationID) {
        Map params = new HashMap();
        params.put("fileName", fileName);
        params.put("base64Key", base64Key);
        params.put("version", version);

        AgentCommand command = new AgentCommand("loadResponseFile", correlationID, params);
        requestQueue.add(command);

        return null;
    }

    /**
     * Queues a command to delete a response file for processing in the worker thread
     *
     * @param fileName      The name of the file to delete
     * @param correlationID A unique ID used to correlate requests and responses
     * @return Always null
     */
    @Override
    public final AgentResult deleteResponseFile(String fileName, Integer correlationID) {
        HashMap params = new HashMap();
        params.put("fileName", fileName);

        AgentCommand command = new AgentCommand("deleteResponseFile", correlationID, params);
        requestQueue.add(command);

        return null;
    }

    /**
     * Queues a command to set the proxy for processing in the worker thread
     *
     * @param testUrl The URL used to test the proxy
     * @param proxyAddress The proxy address
     * @param ignoreSSL Boolean as a string indicating whether or not to ignore SSL errors during the test
     * @param correlationId A unique ID for the request
     * @return Always null
     */
    @Override
    public final AgentResult setProxy(String testUrl, String proxyAddress, String ignoreSSL, Integer correlationId) {
        Map params = new HashMap();
        params.put("testUrl", testUrl);
        params.put("proxyAddress", proxyAddress);
        // The flag is stored under "proxyTestIgnoreSSLErrors", a different name from the
        // parameter.
        params.put("proxyTestIgnoreSSLErrors", ignoreSSL);

        AgentCommand command = new AgentCommand("setProxy", correlationId, params);
        requestQueue.add(command);

        return null;
    }

}
