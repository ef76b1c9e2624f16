/*
 * Turns the dispatcher's request methods into asynchronous work. Each public request builds an
 * AgentCommand with its arguments in a map, adds it to a bounded command queue and returns null at
 * once, while preload batches go into a separate response queue. dispatchCommand later runs a
 * command through RequestProcessor by its name and hands any non-null result to the listener with
 * the command's callback id. create builds both queues, two poller tasks each on its own
 * single-thread scheduler, and two worker pools; shutdown stops them all.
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

public class CommandDispatcher extends RequestDispatcher {

	/**
	 * Holds up to 200 AgentCommands; add throws IllegalStateException when the queue is full
	 * instead of blocking.
	 */
	private final BlockingQueue commandQueue;
	/**
	 * Holds up to 1500 preload items, filled by processPreloadBatch and emptied by drainResponses.
	 */
	private final BlockingQueue responseQueue;
	private CommandPoller commandMonitor;
	private PreloadPoller preloadMonitor;
	private ScheduledExecutorService commandMonitorExecutor;
	private ScheduledExecutorService preloadMonitorExecutor;
	private ExecutorService commandExecutor;
	private ExecutorService preloadExecutor;
	private static final Logger log = LoggerFactory
			.getLogger(CommandDispatcher.class);

	private CommandDispatcher(ResponseCache responseCache,
			TextCipher textCipher, SessionRepository sessionRepository,
			HttpTransport httpTransport, SettingsSource settingsSource,
			ResponseListener responseListener,
			RequestProcessor processor, ServerConfig config,
			BlockingQueue commandQueue, BlockingQueue responseQueue,
			ScheduledExecutorService commandMonitorExecutor,
			ScheduledExecutorService preloadMonitorExecutor,
			CommandPoller commandMonitor, PreloadPoller preloadMonitor,
			ExecutorService commandExecutor, ExecutorService preloadExecutor) {

		super(responseCache, textCipher, sessionRepository, httpTransport,
				settingsSource, responseListener, processor, config);

		this.commandQueue = commandQueue;
		this.responseQueue = responseQueue;
		this.commandMonitorExecutor = commandMonitorExecutor;
		this.preloadMonitorExecutor = preloadMonitorExecutor;
		this.commandExecutor = commandExecutor;
		this.preloadExecutor = preloadExecutor;

		// create builds both pollers with a null source, so they must receive this dispatcher
		// before the schedule calls below start them.
		commandMonitor.setSource(this);
		preloadMonitor.setSource(this);

		this.commandMonitor = commandMonitor;
		this.preloadMonitor = preloadMonitor;

		// schedule runs each task once, with no delay, on that scheduler's single thread.
		this.commandMonitorExecutor.schedule(this.commandMonitor, 0,
				TimeUnit.SECONDS);

		this.preloadMonitorExecutor.schedule(this.preloadMonitor, 0,
				TimeUnit.SECONDS);
	}

	public static CommandDispatcher create(ResponseCache responseCache,
			TextCipher textCipher, SessionRepository sessionRepository,
			HttpTransport httpTransport, SettingsSource settingsSource,
			ResponseListener responseListener,
			RequestProcessor processor,
			ServerConfig config, final int maxConcurrentRequests,
			final int maxConcurrentPreloadedRequests) {

		// Command side: at most 200 queued commands, one scheduler thread, and two worker threads
		// from CommandThreadFactory.
		BlockingQueue commandQueue = new ArrayBlockingQueue(200);
		ScheduledExecutorService commandMonitorExecutor = Executors
				.newSingleThreadScheduledExecutor();
		ExecutorService commandExecutor = Executors.newFixedThreadPool(2,
				new CommandThreadFactory());

		// The preload side has the same layout, with a 1500-item queue and two threads from
		// PreloadThreadFactory.
		BlockingQueue responseQueue = new ArrayBlockingQueue(1500);
		ScheduledExecutorService preloadMonitorExecutor = Executors
				.newSingleThreadScheduledExecutor();
		ExecutorService preloadExecutor = Executors.newFixedThreadPool(2,
				new PreloadThreadFactory());

		// Each poller gets the worker pool it will use; its source is set in the constructor.
		CommandPoller commandMonitor = new CommandPoller(commandExecutor, null);
		PreloadPoller preloadMonitor = new PreloadPoller(preloadExecutor, null);

		return new CommandDispatcher(responseCache, textCipher,
				sessionRepository, httpTransport, settingsSource,
				responseListener, processor, config, commandQueue,
				responseQueue, commandMonitorExecutor, preloadMonitorExecutor,
				commandMonitor, preloadMonitor, commandExecutor, preloadExecutor);
	}

	@Override
	public final AgentResult fetchFromServer(String url, String callbackType,
			Integer callbackId) {
		
		// Example: fetchFromServer with url U queues a getFromServer command whose args map is
		// {url=U}; the null return means the real result comes later through the listener.
		Map<String, String> args = new HashMap();
		args.put("url", url);

		AgentCommand comm = new AgentCommand("getFromServer", callbackType, callbackId, args);
		commandQueue.add(comm);
		
		return null;
	}

	@Override	
	public final AgentResult postToServer(String url, String callbackType,
			Integer callbackId, String postBody) {
		Map<String, String> args = new HashMap();
		args.put("url", url);
		args.put("postBody", postBody);
		AgentCommand comm = new AgentCommand("postToServer", callbackType, callbackId,
				args);
		commandQueue.add(comm);		
		
		return null;
	}

	@Override
	public final AgentResult processPreloadBatch(PreloadBatch batch) {

		// Null is returned at once; the batch's items are taken off later through drainResponses.
		batch.enqueueAll(responseQueue);

		return null;
	}

	/**
	 * Picks the RequestProcessor call by an exact, case-sensitive match on the command name; the
	 * names match those used by the enqueueing methods of this class.
	 */
	public final void dispatchCommand(AgentCommand command) {

		AgentResult result = null;
		
		if (command.getCommand().equals("getFromServer")) 
		{
			result = processor.getFromServer(command);
		}
		else if (command.getCommand().equals("postToServer")) 
		{
			result = processor.postToServer(command);
		}
		else if (command.getCommand().equals("saveResponseFile")) 
		{
			result = processor.saveSRFFile(command);
		}
		else if (command.getCommand().equals("loadResponseFile")) 
		{
			result = processor.loadSRFFile(command);
		}
		else if (command.getCommand().equals("deleteResponseFile")) 
		{
			result = processor.deleteSRFFile(command);
		}
		else if (command.getCommand().equals("writeLog"))
		{
			RequestProcessor.logDebug(command);
		}
		else if (command.getCommand().equals("setProxy"))
		{
			result = processor.setProxy(command);			
		}
		else if (command.getCommand().equals("cleanUp"))
		{
			resetSession();			
		}

		// For writeLog, cleanUp or an unknown command the result is still null, so no callback is
		// sent for them.
		if (command.getCallbackId() != null && result != null) {
			// The callback id is copied onto the result so the listener can match it to the
			// original request.
			result.setCallbackId(command.getCallbackId());
			listener.onResponse(result);
		}
	}

	public final void handleMessage(AgentEnvelope msg) {
		// Preload items go straight to RequestProcessor without being queued.
		processor.processPreloadItem(msg);
	}

	/**
	 * Moves commandQueue into a new list in FIFO order, and returns null rather than an empty list
	 * when the queue is empty on entry. An interrupted poll is ignored and the loop keeps going.
	 */
	public final List drainCommands() {
		ArrayList all = null;
		while (commandQueue.peek() != null) {
			if (all == null) {
				all = new ArrayList();
			}
			try {
				all.add(commandQueue.poll(3, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
			}
		}
		return all;
	}
	
	/**
	 * Same draining as drainCommands, applied to responseQueue.
	 */
	public final List drainResponses() {
		ArrayList all = null;
		while (responseQueue.peek() != null) {
			if (all == null) {
				all = new ArrayList();
			}
			try {
				all.add(responseQueue.poll(3, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
			}
		}
		return all;
	}
	
	@Override
	public final void shutdown() {		
		
		// Shut down each pool in turn, waiting up to 10 seconds for each.
		log.debug("Shutting down thread pools");
		// An interruption is logged and the next pool is still shut down.
		try {
			this.commandExecutor.shutdown();
			this.commandExecutor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.warn("Interrupted when shutting down command executor");
		}

		try {
			// The poller is stopped before its scheduler shuts down, and the worker pools go
			// first; in the worst case the whole method waits about 40 seconds.
			this.commandMonitor.stop();
			this.commandMonitorExecutor.shutdown();
			this.commandMonitorExecutor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.warn("Interrupted when shutting down command monitor");
		}

		try {
			this.preloadExecutor.shutdown();
			this.preloadExecutor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.warn("Interrupted when shutting down preload executor");
		}

		try {
			this.preloadMonitor.stop();
			this.preloadMonitorExecutor.shutdown();
			this.preloadMonitorExecutor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.warn("Interrupted when shutting down preload monitor");
		}

	}

	@Override
	public final AgentResult saveResponseFile(String fileName, String base64Key,
			String fileContents, Integer callbackId) {
		
		Map<String, String> args = new HashMap();
		args.put("fileName", fileName);
		args.put("base64Key", base64Key);
		args.put("fileContents", fileContents);

		// Uses the AgentCommand constructor without a callback type, as do the other file and
		// proxy commands.
		AgentCommand comm = new AgentCommand("saveResponseFile", callbackId, args);
		commandQueue.add(comm);
		
		return null;		
		
	}

	@Override	
	public final AgentResult loadResponseFile(String fileName, String base64Key,
			String expectedKeyMD5, Integer callbackId) {

		Map<String, String> args = new HashMap();
		args.put("fileName", fileName);
		args.put("base64Key", base64Key);
		// The expected key MD5 travels under the args key version.
		args.put("version", expectedKeyMD5);
		AgentCommand comm = new AgentCommand("loadResponseFile", callbackId, args);
		commandQueue.add(comm);
		
		return null;		
		
	}

	@Override	
	public final AgentResult deleteResponseFile(String fileName, Integer callbackId) {
		Map<String, String> args = new HashMap();
		args.put("fileName", fileName);
		AgentCommand comm = new AgentCommand("deleteResponseFile", callbackId, args);
		commandQueue.add(comm);
		
		return null;		
		
	}
	
	@Override	
	public final AgentResult setProxy(String testUrl, String proxyAddr, String proxyTestIgnoreSSLErrors, Integer callbackId){
		Map<String, String> args = new HashMap();
		args.put("testUrl", testUrl);
		args.put("proxyAddress", proxyAddr);
		args.put("proxyTestIgnoreSSLErrors", proxyTestIgnoreSSLErrors);
		// Example: setProxy queues args {testUrl, proxyAddress, proxyTestIgnoreSSLErrors}, and the
		// last is passed through as a string.
		AgentCommand comm = new AgentCommand("setProxy", callbackId, args);
		commandQueue.add(comm);
		
		return null;
	}
	
}
