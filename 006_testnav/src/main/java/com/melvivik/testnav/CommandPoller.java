package com.melvivik.testnav;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The CommandPoller is a Runnable that can be executed to manage the
 * command queue on a CommandDispatcher within an executor pool.
 */
public final class CommandPoller implements Runnable {

  private ExecutorService executor;
  private CommandDispatcher source;

  /**
   * Not volatile, so a stop from another thread is not guaranteed to be seen by the loop.
   */
  private boolean running = false;

  /**
   * Create a new command poller that can be executed in a pool so that it
   * pulls commands from the queue and submits tasks to execute them.
   * The source is used here; it can be replaced later with setSource.
   * 
   * @param executor
   *          An ExecutorService processing commands from the queue
   */
  public CommandPoller(ExecutorService executor,
      CommandDispatcher source) {
    this.executor = executor;
    // The source argument is kept; setSource may replace it later.
    this.source = source;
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

      List commands = source.drainCommands();

      // A null list means nothing is waiting, so the poller sleeps; an empty non-null list loops
      // again straight away.
      if (commands != null) {

        for (AgentCommand command : (List<AgentCommand>) commands) {
          this.executor.execute(new CommandTask(command, this.source));
        }

      } else {

        try {
          // Generally, let the thread sleep for a short bit while waiting for
          // more commands in the queue...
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
   * Stop the poller from looking for more commands so that the run
   * loop can exit.
   */
  public final void stop() {
    this.running = false;
  }

}
