/*
 * Turns client calls into AgentCommand objects on a request queue bounded at 200 and returns null
 * at once, because results come back later through the response callback. dispatch routes a single
 * command by its name to the request handler and hands the result to the callback when the command
 * carries a callback id. handleEvent processes one preload item. create builds the queues, two
 * single-thread scheduled executors for the monitors and two fixed pools of two threads. The
 * constructor registers this dispatcher as listener of both monitors and schedules each monitor
 * once. shutdown winds down all four executors.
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

/**
 * RequestDispatcher class.
 */
public class RequestDispatcher extends TestNavService {

    private static final Logger logger = LoggerFactory.getLogger(RequestDispatcher.class);

    private final BlockingQueue requests;
    /**
     * Holds the 1500-slot preload queue from create; preload hands it to the tracker and
     * drainResponses empties it.
     */
    private final BlockingQueue responses;

    private CommandMonitor commandMonitor;
    private PreloadMonitor preloadMonitor;

    private ScheduledExecutorService commandMonitorExecutor;
    private ScheduledExecutorService preloadMonitorExecutor;

    private ExecutorService commandExecutor;
    private ExecutorService preloadExecutor;

    /**
     * Fixed at 2, the same count create uses for the command pool; the commandThreads argument of
     * create does not change it.
     */
    public static int getCommandThreadCount() {
        return 2;
    }

    public static int getPreloadThreadCount() {
        return 2;
    }

    /**
     * dispatch.
     *
     * @param command AgentCommand
     */
    public final void dispatch(AgentCommand command) {
        // Stays null for writeLog, cleanUp and any command name not matched below; only the other
        // branches produce a result.
        AgentResult result = null;
        // Command names are matched with equals, so they must agree exactly, including case.
        if (command.getCommand().equals("getFromServer")) {
            result = requestHandler.handleGet(command);
        } else if (command.getCommand().equals("postToServer")) {
            result = requestHandler.handlePost(command);
        } else if (command.getCommand().equals("saveResponseFile")) {
            result = requestHandler.handleSaveFile(command);
        } else if (command.getCommand().equals("loadResponseFile")) {
            result = requestHandler.handleLoadFile(command);
        } else if (command.getCommand().equals("deleteResponseFile")) {
            result = requestHandler.handleDeleteFile(command);
        } else if (command.getCommand().equals("writeLog")) {
            // handleLog is called statically and produces no result here.
            RequestHandler.handleLog(command);
        } else if (command.getCommand().equals("setProxy")) {
            result = requestHandler.handleSetProxy(command);
        } else if (command.getCommand().equals("cleanUp")) {
            cleanUp();
        }
        // Commands without a callback id are executed but get no reply through the callback.
        if (command.getCallbackId() != null) {
            result.setCallbackId(command.getCallbackId());
            callback.onResponse(result);
        }
    }

    public final void handleEvent(final PreloadItem item) {
        requestHandler.processPreloadItem(item);
    }

    /**
     * Private, so instances come only from create, which supplies the queues, monitors and
     * executors.
     */
    private RequestDispatcher(final Cache cache, final Cryptor cryptor, final SrfStore srfStore, final HttpConnector httpConnector, final SessionState sessionState, final ResponseCallback callback, final RequestHandler requestHandler, final ProxyWhitelist proxyWhitelist, final BlockingQueue requests, final BlockingQueue responses, final ScheduledExecutorService cmExecutor, final ScheduledExecutorService pmExecutor, final CommandMonitor commandMonitor, final PreloadMonitor preloadMonitor, final ExecutorService commandExecutor, final ExecutorService preloadExecutor) {
        super(cache, cryptor, srfStore, httpConnector, sessionState, callback, requestHandler, proxyWhitelist);
        this.requests = requests;
        this.responses = responses;
        this.commandMonitorExecutor = cmExecutor;
        this.preloadMonitorExecutor = pmExecutor;
        this.commandExecutor = commandExecutor;
        this.preloadExecutor = preloadExecutor;
        // Both listeners are set before the monitors are scheduled, so each monitor already has
        // this dispatcher when it starts on its executor thread.
        commandMonitor.setListener(this);
        preloadMonitor.setListener(this);
        this.commandMonitor = commandMonitor;
        this.preloadMonitor = preloadMonitor;
        // schedule with a zero delay runs each monitor once, as soon as its single scheduler
        // thread picks it up; it is not a repeating schedule.
        this.commandMonitorExecutor.schedule(this.commandMonitor, 0L, TimeUnit.SECONDS);
        this.preloadMonitorExecutor.schedule(this.preloadMonitor, 0L, TimeUnit.SECONDS);
    }

    /**
     * create.
     * Static creator.
     *
     * @param cache          the cache
     * @param cryptor        the cryptor
     * @param srfStore       the srf store
     * @param connector      http connector
     * @param sessionState   session state
     * @param callback       response callback
     * @param dispatcher     request handler
     * @param proxyWhitelist the proxy whitelist
     * @param commandThreads not used
     * @param preloadThreads not used
     * @return RequestDispatcher
     */
    public static RequestDispatcher create(final Cache cache, final Cryptor cryptor, final SrfStore srfStore, final HttpConnector connector, final SessionState sessionState, final ResponseCallback callback, final RequestHandler dispatcher, final ProxyWhitelist proxyWhitelist, int commandThreads, int preloadThreads) {

        // add on this queue throws IllegalStateException once 200 commands are waiting, rather
        // than blocking.
        ArrayBlockingQueue requestQueue = new ArrayBlockingQueue(200);

        ScheduledExecutorService commandMonitorExecutor = Executors.newSingleThreadScheduledExecutor();
        // Pool size is fixed at 2 regardless of commandThreads, matching getCommandThreadCount.
        ExecutorService commandExecutor = Executors.newFixedThreadPool(2, new CommandThreadFactory());

        ArrayBlockingQueue preloadItemQueue = new ArrayBlockingQueue(1500);

        ScheduledExecutorService preloadMonitorExecutor = Executors.newSingleThreadScheduledExecutor();
        ExecutorService preloadExecutor = Executors.newFixedThreadPool(2, new PreloadThreadFactory());

        // Each monitor gets the pool it works with; the dispatcher is attached as its listener
        // later, in the constructor.
        CommandMonitor commandMonitor = new CommandMonitor(commandExecutor, null);
        PreloadMonitor preloadMonitor = new PreloadMonitor(preloadExecutor, null);

        return new RequestDispatcher(cache, cryptor, srfStore, connector, sessionState, callback, dispatcher, proxyWhitelist, requestQueue, preloadItemQueue, commandMonitorExecutor, preloadMonitorExecutor, commandMonitor, preloadMonitor, commandExecutor, preloadExecutor);
    }

    /**
     * fetchFromServer.
     *
     * @param url        String
     * @param id         String
     * @param callbackId Integer
     * @return AgentResult
     */
    @Override
    public final AgentResult fetchFromServer(final String url, final String id, final Integer callbackId) {
        // Only the url goes into the command data; id and callbackId travel as separate
        // AgentCommand fields.
        Map<String, String> data = new HashMap<String, String>();
        data.put("url", url);

        AgentCommand command = new AgentCommand("getFromServer", id, callbackId, data);
        // The result is not computed here; the method returns null and the response goes out
        // through the callback when dispatch handles the command.
        requests.add(command);

        return null;
    }

    /**
     * postToServer.
     *
     * @param url        String
     * @param id         String
     * @param callbackId Integer
     * @param postBody   String
     * @return AgentResult
     */
    @Override
    public final AgentResult postToServer(final String url, final String id, final Integer callbackId, final String postBody) {
        // The post body travels as a string in the same data map as the url.
        Map<String, String> data = new HashMap<String, String>();
        data.put("url", url);
        data.put("postBody", postBody);
        AgentCommand command = new AgentCommand("postToServer", id, callbackId, data);
        requests.add(command);
        return null;
    }

    /**
     * drainRequests.
     *
     * @return List
     */
    public final List drainRequests() {
        // Returns null rather than an empty list when no commands are waiting.
        List commands = null;
        while (requests.peek() != null) {
            if (commands == null) {
                commands = new ArrayList();
            }
            try {
                // peek and poll are separate steps; if another consumer takes the head in between,
                // poll waits up to 3 seconds and can add null to the list, and an interrupt is
                // ignored and the loop continues.
                commands.add(requests.poll(3, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
            }
        }
        return commands;
    }

    /**
     * drainResponses.
     *
     * @return List
     */
    public final List drainResponses() {
        // Same draining pattern as drainRequests, applied to the preload queue; it returns null
        // when that queue is empty.
        List results = null;
        while (responses.peek() != null) {
            if (results == null) {
                results = new ArrayList();
            }
            try {
                results.add(responses.poll(3, TimeUnit.SECONDS));
            } catch (InterruptedException e) {

            }
        }

        return results;
    }

    /**
     * preload.
     *
     * @param tracker PreloadTracker
     * @return AgentResult
     */
    @Override
    public final AgentResult preload(final PreloadTracker tracker) {
        // The tracker fills the shared 1500-slot queue itself; this method returns null at once.
        tracker.enqueueAll(responses);
        return null;
    }

    @Override
    public final void shutdown() {

        logger.debug("Shutting down thread pools");

        try {
            // Stages run in a fixed order: command pool, command monitor, preload pool, preload
            // monitor. Each waits at most 10 seconds, so shutdown can take about 40 seconds, and
            // the result of awaitTermination is not checked before moving on.
            commandExecutor.shutdown();

            // Allow 10 seconds for the thread pool to wind down
            commandExecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            logger.warn("Interrupted when shutting down command executor");
        }

        try {
            // The monitor is stopped before its executor is shut down, so its task can end before
            // the 10-second wait begins.
            commandMonitor.stop();
            commandMonitorExecutor.shutdown();

            // Allow 10 seconds for the thread pool to wind down
            commandMonitorExecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            // An interrupt only skips the rest of this stage; the preload stages below still run.
            logger.warn("Interrupted when shutting down command monitor");
        }

        try {
            preloadExecutor.shutdown();

            // Allow 10 seconds for the thread pool to wind down
            preloadExecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            logger.warn("Interrupted when shutting down preload executor");
        }

        try {
            preloadMonitor.stop();
            preloadMonitorExecutor.shutdown();

            // Allow 10 seconds for the thread pool to wind down
            preloadMonitorExecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            logger.warn("Interrupted when shutting down preload monitor");
        }
    }

    /**
     * saveResponseFile.
     *
     * @param fileName     String
     * @param base64Key    String
     * @param fileContents String
     * @param callbackId   Integer
     * @return AgentResult
     */
    @Override
    public final AgentResult saveResponseFile(final String fileName, final String base64Key, final String fileContents, final Integer callbackId) {
        // base64Key and fileContents are passed as they are; no encryption is done at this point.
        Map<String, String> data = new HashMap<String, String>();
        data.put("fileName", fileName);
        data.put("base64Key", base64Key);
        data.put("fileContents", fileContents);
        // Built without an id argument, unlike the server fetch and post commands; the callback id
        // is still carried.
        AgentCommand command = new AgentCommand("saveResponseFile", callbackId, data);
        requests.add(command);
        return null;
    }

    /**
     * loadResponseFile.
     *
     * @param fileName   String
     * @param base64Key  String
     * @param callbackId Integer
     * @return AgentResult
     */
    @Override
    public final AgentResult loadResponseFile(final String fileName, final String base64Key, final Integer callbackId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("fileName", fileName);
        data.put("base64Key", base64Key);
        // Goes through the same queue as every other command, so it is handled in turn with them
        // and subject to the same 200-command limit.
        AgentCommand command = new AgentCommand("loadResponseFile", callbackId, data);
        requests.add(command);

        return null;
    }

    /**
     * deleteResponseFile.
     *
     * @param fileName   String
     * @param callbackId Integer
     * @return AgentResult
     */
    @Override
    public final AgentResult deleteResponseFile(final String fileName, final Integer callbackId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("fileName", fileName);
        // Only the file name is needed; the command reports back through the callback when
        // dispatch handles it.
        AgentCommand command = new AgentCommand("deleteResponseFile", callbackId, data);
        requests.add(command);
        return null;
    }
}
