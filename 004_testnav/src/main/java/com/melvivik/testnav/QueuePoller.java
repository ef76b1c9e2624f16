package com.melvivik.testnav;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * A poller on the queue to pick tasks.
 */
public final class QueuePoller implements Runnable {

  private ExecutorService executor;
  private CommandDispatcher taskSource;
  private boolean running;

  public QueuePoller(ExecutorService executor, CommandDispatcher source) {
    this.executor = executor;
    this.taskSource = null;
  }

  public void setTaskSource(CommandDispatcher taskSource) {
    this.taskSource = taskSource;
  }

  @Override
  public void run() {
    running = true;
    while (running) {
      List<AgentEnvelope> requests = taskSource.drainResponses();
      if (requests == null) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          break;
        }
      } else {
        // take this as a response and process on other threads
        for (final AgentEnvelope r : requests) {
          executor.execute(new PreloadTask(r, taskSource));
        }
      }
    }
  }

  public void stop() {
    running = false;
  }
}
