package com.melvivik.testnav;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The PreloadPoller is a Runnable that can be executed to manage the
 * preload queue on a CommandDispatcher within an executor pool.
 */
public final class PreloadPoller implements Runnable {

  private ExecutorService executor;
  private CommandDispatcher source;

  /**
   * Not volatile, so a stop from another thread is not guaranteed to be seen by the loop.
   */
  private boolean running = false;

  /**
   * Create a new preload poller that can be executed in a pool so that it
   * pulls items from the preload queue and submits tasks to preload them.
   * The source is not used here; it has to be set with setSource.
   * 
   * @param executor
   *          An ExecutorService processing preloader resources from the
   *          queue
   */
  public PreloadPoller(ExecutorService executor,
      CommandDispatcher source) {
    this.executor = executor;
    // The source argument is dropped; run throws NullPointerException unless setSource was called
    // first.
    this.source = null;
  }

  /**
   * Set the CommandDispatcher to use for the poller.
   * 
   * @param source
   *          The CommandDispatcher chosen for polling.
   */
  public final void setSource(CommandDispatcher source) {
    this.source = source;
  }

  @Override
  public final void run() {

    running = true;

    while (running) {

      List responses = source.drainResponses();

      // A null list means nothing is waiting, so the poller sleeps; an empty non-null list loops
      // again straight away.
      if (responses != null) {

        for (AgentEnvelope response : (List<AgentEnvelope>) responses) {
          this.executor.execute(new PreloadTask(response, this.source));
        }

      } else {

        try {
          // Generally, let the thread sleep for a short bit while waiting for
          // more preloads in the queue...
          Thread.sleep(500);
        } catch (InterruptedException iex) {
          // Restores the interrupt flag for the pool before leaving the loop.
          Thread.currentThread().interrupt();
          break;
        }
      }

    }

  }

  /**
   * Stop the poller from looking for more preloads so that the run
   * loop can exit.
   */
  public final void stop() {
    this.running = false;
  }

}
