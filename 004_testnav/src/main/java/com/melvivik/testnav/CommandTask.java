/*
 * Runs one command through its CommandDispatcher on an executor thread, first renaming the thread
 * when its name lacks the COMMAND prefix.
 */
package com.melvivik.testnav;

public final class CommandTask implements Runnable {
    private Command command;
    private CommandDispatcher dispatcher;

    public CommandTask(Command command1, CommandDispatcher commanddispatcher)
    {
        command = command1;
        dispatcher = commanddispatcher;
    }

    public final void run()
    {
        // Threads from CommandThreadFactory already start with COMMAND and keep their names;
        // others become COMMAND-n with n = thread id mod pool size + 1, e.g. id 17 and pool size 4
        // give COMMAND-2.
        if(!Thread.currentThread().getName().startsWith("COMMAND"))
        {
            long l = Thread.currentThread().getId() % CommandDispatcher.getCommandPoolSize();
            Thread.currentThread().setName((new StringBuilder("COMMAND-")).append(l + 1L).toString());
        }
        dispatcher.dispatchCommand(command);
    }

    /**
     * Hash and equality depend only on the command, not on the dispatcher.
     */
    public final int hashCode()
    {
        return 31 + (command != null ? command.hashCode() : 0);
    }

    public final boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        CommandTask commandtask = (CommandTask)obj;
        if(command == null)
        {
            if(commandtask.command != null)
                return false;
        } else
        if(!command.equals(commandtask.command))
            return false;
        return true;
    }
}
