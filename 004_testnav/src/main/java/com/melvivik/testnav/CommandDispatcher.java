/*
 * Turns server requests and response-file operations into commands and preload batches into queued
 * entries, for background pollers to drain. The public request methods only build a Command with a
 * data map, add it to a bounded queue and return null at once. dispatchCommand later runs the
 * matching CommandHandler and routes the reply by callback id. create builds both queues, both
 * single-thread schedulers and both fixed worker pools. The constructor links the two pollers back
 * to this object and starts them. shutDown stops the pools and monitors in a fixed order.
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

public class CommandDispatcher extends ServerBridge
{
  private static final Logger log = LoggerFactory.getLogger(CommandDispatcher.class);
  
  /**
   * Gets this dispatcher as its command source in the constructor and is run by
   * commandMonitorExecutor.
   */
  private CommandPoller commandMonitor;
  

  /**
   * Gets this dispatcher as its task source in the constructor and is run by
   * preloadMonitorExecutor.
   */
  private QueuePoller preloadMonitor;
  

  /**
   * create bounds this queue at 200 entries. ArrayBlockingQueue.add throws IllegalStateException
   * when the queue is full; it does not block.
   */
  private final BlockingQueue commandQueue;
  
  /**
   * Bounded at 1500 entries. PreloadBatch.enqueuePending fills it and drainResponses empties it.
   */
  private final BlockingQueue responseQueue;
  
  private ScheduledExecutorService commandMonitorExecutor;
  
  private ScheduledExecutorService preloadMonitorExecutor;
  
  /**
   * Fixed pool of getCommandPoolSize() threads, made by CommandThreadFactory.
   */
  private ExecutorService commandExecutor;
  
  private ExecutorService preloadExecutor;
  

  /**
   * Thread count that create uses for the command worker pool.
   */
  public static int getCommandPoolSize()
  {
    return 2;
  }
  
  /**
   * Thread count that create uses for the preload worker pool.
   */
  public static int getPreloadPoolSize() {
    return 2;
  }
  

  /**
   * Picks the handler by an exact, case-sensitive match on the command name. writeLog only logs
   * the message and cleanUp only resets the session; neither assigns a reply.
   */
  public final void dispatchCommand(Command command)
  {
    CommandResponse reply = null;
    
    if (command.getCommand().equals("getFromServer")) {
      reply = CommandHandler.handleGetFromServer(command);
    } else if (command.getCommand().equals("postToServer")) {
      reply = CommandHandler.handlePostToServer(command);
    } else if (command.getCommand().equals("saveResponseFile")) {
      reply = CommandHandler.handleSaveResponseFile(command);
    } else if (command.getCommand().equals("loadResponseFile")) {
      reply = CommandHandler.handleLoadResponseFile(command);
    } else if (command.getCommand().equals("deleteResponseFile")) {
      reply = CommandHandler.handleDeleteResponseFile(command);
    } else if (command.getCommand().equals("writeLog")) {
      RequestHandler.logMessage(command);
    } else if (command.getCommand().equals("setProxy")) {
      reply = CommandHandler.handleSetProxy(command);
    } else if (command.getCommand().equals("cleanUp")) {
      resetSession();
    }
    // A command without a callback id gets no reply routed back. One with an id gets that id
    // copied onto the reply before routing.
    if (command.getCallbackId() != null) {
      reply.setCallbackId(command.getCallbackId());
      ResponseRouter.route(reply);
    }
    
  }
  

  /**
   * Passes the request straight to CommandHandler; nothing is queued here.
   */
  public final void handleRequest(PreloadRequest preloadRequest)
  {
    CommandHandler.handlePreload(preloadRequest);
  }
  
  /**
   * Private, so create is the one way to get an instance with its queues, schedulers and pools
   * already built.
   */
  private CommandDispatcher(ResponseCacheStore verifiedCache, AccessContext proxyContext, SrfStoreHolder fileStore, HttpFetcher downloader, CookieStore cookieStore, ResponseListener listener, RequestHandler unverifiedCache, final RemoteConfig remoteConfig, BlockingQueue commandQueue, BlockingQueue responseQueue, ScheduledExecutorService commandMonitorExecutor, ScheduledExecutorService preloadMonitorExecutor, CommandPoller commandMonitor, QueuePoller preloadMonitor, ExecutorService commandExecutor, ExecutorService preloadExecutor)
  {
    super(verifiedCache, proxyContext, fileStore, downloader, cookieStore, listener, unverifiedCache, remoteConfig);
    

    this.commandQueue = commandQueue;
    this.responseQueue = responseQueue;
    this.commandMonitorExecutor = commandMonitorExecutor;
    this.preloadMonitorExecutor = preloadMonitorExecutor;
    this.commandExecutor = commandExecutor;
    this.preloadExecutor = preloadExecutor;
    


    // create builds the pollers with a null source. They get this dispatcher here, before either
    // one is scheduled.
    commandMonitor.setCommandSource(this);
    preloadMonitor.setTaskSource(this);
    
    this.commandMonitor = commandMonitor;
    this.preloadMonitor = preloadMonitor;
    
    // Each poller is scheduled once with zero delay. schedule is a one-shot call, so any repeated
    // polling has to come from inside the pollers.
    this.commandMonitorExecutor.schedule(this.commandMonitor, 0L, TimeUnit.SECONDS);
    this.preloadMonitorExecutor.schedule(this.preloadMonitor, 0L, TimeUnit.SECONDS);
  }
  

  public static CommandDispatcher create(ResponseCacheStore verifiedCache, AccessContext proxyContext, SrfStoreHolder fileStore, HttpFetcher downloader, CookieStore cookieJar, ResponseListener listener, RequestHandler unverifiedCache, RemoteConfig remoteConfig, int commandPoolSize, int preloadPoolSize)
  {
    // With these sizes, at most 200 commands and 1500 preload entries can wait, and each worker
    // pool has two threads.
    BlockingQueue commandQueue = new ArrayBlockingQueue(200);
    ScheduledExecutorService commandReaderService = Executors.newSingleThreadScheduledExecutor();
    ExecutorService commandThread = Executors.newFixedThreadPool(getCommandPoolSize(), new CommandThreadFactory());
    
    BlockingQueue responseQueue = new ArrayBlockingQueue(1500);
    ScheduledExecutorService preloadReaderService = Executors.newSingleThreadScheduledExecutor();
    ExecutorService preloadThread = Executors.newFixedThreadPool(getPreloadPoolSize(), new PreloadThreadFactory());
    


    CommandPoller commandMonitor = new CommandPoller(commandThread, null);
    QueuePoller preloadMonitor = new QueuePoller(preloadThread, null);
    
    CommandDispatcher commandDispatcher = new CommandDispatcher(verifiedCache, proxyContext, fileStore, downloader, cookieJar, listener, unverifiedCache, remoteConfig, commandQueue, responseQueue, commandReaderService, preloadReaderService, commandMonitor, preloadMonitor, commandThread, preloadThread);
    



    return commandDispatcher;
  }
  

  @Override
  public final CommandResponse getFromServer(String url, String uuid, Integer callbackId)
  {
    // The map holds only the url. The uuid and callbackId travel on the Command itself, and the
    // reply reaches the page later through dispatchCommand, so null is returned now.
    HashMap data = new HashMap();
    data.put("url", url);
    
    Command command = new Command("getFromServer", uuid, callbackId, (Map)data);
    commandQueue.add(command);
    return null;
  }
  

  @Override
  public final CommandResponse postToServer(String url, String uuid, Integer callbackId, String postBody)
  {
    Map<String, String> data = new HashMap();
    data.put("url", url);
    data.put("postBody", postBody);
    
    // Adds postBody next to url, so the handler can tell a post apart from a get by both the
    // command name and the data keys.
    Command command = new Command("postToServer", uuid, callbackId, data);
    commandQueue.add(command);
    return null;
  }
  

  /**
   * Takes everything currently in the queue, oldest first. When the queue is empty at the first
   * peek, the result is null rather than an empty list. An interrupted poll is swallowed and the
   * loop peeks again.
   */
  public final List drainCommands()
  {
    ArrayList commands = null;
    
    while (commandQueue.peek() != null) {
      if (commands == null) {
        commands = new ArrayList();
      }
      try {
        commands.add(commandQueue.poll(3L, TimeUnit.SECONDS));
      } catch (InterruptedException e) {}
    }
    

    return commands;
  }
  

  /**
   * Works like drainCommands, but on the preload response queue.
   */
  public final List drainResponses()
  {
    ArrayList responses = null;
    
    while (responseQueue.peek() != null) {
      if (responses == null) {
        responses = new ArrayList();
      }
      try {
        responses.add(responseQueue.poll(3L, TimeUnit.SECONDS));
      } catch (InterruptedException e) {}
    }
    

    return responses;
  }
  

  /**
   * The batch adds its own pending entries to responseQueue. They wait there until drainResponses
   * takes them, and null is returned at once.
   */
  @Override
  public final CommandResponse preloadAll(PreloadBatch queuedPreloads)
  {
    queuedPreloads.enqueuePending(responseQueue);
    
    return null;
  }
  
  /**
   * Each pool is stopped before its monitor. Every stage catches its own interrupt, so an
   * interrupt in one stage does not skip the stages after it. The four waits together can take up
   * to 40 seconds.
   */
  @Override
  public final void shutDown() {
    log.debug("Shutting down thread pools");
    try {
      commandExecutor.shutdown();
      commandExecutor.awaitTermination(10L, TimeUnit.SECONDS);
    } catch (InterruptedException e1) {
      log.warn("Interrupted when shutting down command executor");
    }
    try {
      commandMonitor.stop();
      commandMonitorExecutor.shutdown();
      commandMonitorExecutor.awaitTermination(10L, TimeUnit.SECONDS);
    } catch (InterruptedException e2) {
      log.warn("Interrupted when shutting down command monitor");
    }
    try {
      preloadExecutor.shutdown();
      preloadExecutor.awaitTermination(10L, TimeUnit.SECONDS);
    } catch (InterruptedException e3) {
      log.warn("Interrupted when shutting down preload executor");
    }
    try {
      preloadMonitor.stop();
      preloadMonitorExecutor.shutdown();
      preloadMonitorExecutor.awaitTermination(10L, TimeUnit.SECONDS);
    } catch (InterruptedException e4) {
      log.warn("Interrupted when shutting down preload monitor");
    }
  }
  

  @Override
  public final CommandResponse saveResponseFile(String fileName, String format, String base64Content, Integer callbackId)
  {
    // The format is stored under the key base64Key and the content under fileContents. Unlike the
    // server requests, no uuid is attached.
    Map<String, String> data = new HashMap();
    data.put("fileName", fileName);
    data.put("base64Key", format);
    data.put("fileContents", base64Content);
    Command command = new Command("saveResponseFile", callbackId, data);
    commandQueue.add(command);
    
    return null;
  }
  

  @Override
  public final CommandResponse loadResponseFile(String fileName, String format, Integer callbackId)
  {
    // Uses the same keys as saveResponseFile, without fileContents.
    Map<String, String> data = new HashMap();
    data.put("fileName", fileName);
    data.put("base64Key", format);
    Command command = new Command("loadResponseFile", callbackId, data);
    commandQueue.add(command);
    return null;
  }
  

  @Override
  public final CommandResponse deleteResponseFile(String displayName, Integer callbackId)
  {
    // The display name is sent under the key fileName, which the delete handler reads.
    HashMap data = new HashMap();
    data.put("fileName", displayName);
    
    Command command = new Command("deleteResponseFile", callbackId, data);
    commandQueue.add(command);
    return null;
  }
  

  @Override
  public final CommandResponse setProxy(String testUrl, String proxyAddress, String proxyTestIgnoreSSLErrors, Integer callbackId)
  {
    // All three proxy settings travel as strings, the SSL-ignore flag included.
    HashMap data = new HashMap();
    data.put("testUrl", testUrl);
    data.put("proxyAddress", proxyAddress);
    data.put("proxyTestIgnoreSSLErrors", proxyTestIgnoreSSLErrors);
    
    Command command = new Command("setProxy", callbackId, data);
    commandQueue.add(command);
    return null;
  }
}
