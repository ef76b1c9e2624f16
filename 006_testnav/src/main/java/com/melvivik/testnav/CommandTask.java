package com.melvivik.testnav;

/**
 * A CommandTask operates on an AgentCommand message and can be executed
 * to process the command.
 */
public final class CommandTask implements Runnable {

  private AgentCommand command;
  private CommandDispatcher processor;

  /**
   * Create new task that will process the command.
   * 
   * @param command               The AgentCommand to process.
   * @param processor             The CommandDispatcher that is managing this command pool.
   */
  public CommandTask(AgentCommand command, CommandDispatcher processor) {
    this.command = command;
    this.processor = processor;
  }

  @Override
  public final void run() {

    // If the current thread name does not start with "COMMAND" then assign the thread a name
    if (!Thread.currentThread().getName().startsWith("COMMAND")) {
      // Only names COMMAND-1 or COMMAND-2, so names from this path are not unique.
      long idNum = (Thread.currentThread().getId() % 2) + 1;
      Thread.currentThread().setName("COMMAND-" + idNum);
    }

    processor.dispatchCommand(command);
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    // Equality depends on the command alone; the dispatcher is ignored.
    result = prime * result + ((command == null) ? 0 : command.hashCode());
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    CommandTask other = (CommandTask) obj;
    if (command == null) {
      if (other.command != null) {
        return false;
      }
    } else if (!command.equals(other.command)) {
      return false;
    }
    return true;
  }

}
