/*
 * Polls a CommandDispatcher every half second for queued commands and hands each one to the
 * executor as a CommandTask, until stopped or interrupted. The constructor leaves the command
 * source null, so setCommandSource must be called before run.
 */
package com.melvivik.testnav;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class CommandPoller implements Runnable {
   private ExecutorService executor;
   private CommandDispatcher commandSource;
   private boolean running;

   public CommandPoller(ExecutorService executorservice, CommandDispatcher commanddispatcher)
   {
       running = false;
       executor = executorservice;
       commandSource = null;
   }

   public final void setCommandSource(CommandDispatcher commanddispatcher)
   {
       commandSource = commanddispatcher;
   }

   /**
    * A null drain means nothing is queued and leads to a 500 ms sleep; a non-null list, even an
    * empty one, is submitted without sleeping.
    */
   public final void run()
   {
       List list = null;
       running = true;
       do
       {
           if(!running)
               break;
           if((list = commandSource.drainCommands()) != null)
           {
               Command command;
               for(Iterator iterator = list.iterator(); iterator.hasNext(); executor.execute(new CommandTask(command, commandSource)))
                   command = (Command)iterator.next();

           } else
           {
               try
               {
                   Thread.sleep(500L);
               }
               catch(InterruptedException interruptedexception)
               {
                   // Restores the interrupt flag so the thread's owner can still see it after the
                   // loop exits.
                   Thread.currentThread().interrupt();
                   break;
               }
           }
       } while(true);
   }

   /**
    * Takes effect at the next loop check, so a list already drained is still submitted in full.
    */
   public final void stop()
   {
       running = false;
   }
}
