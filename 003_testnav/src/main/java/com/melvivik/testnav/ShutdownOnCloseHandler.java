/*
 * Close handler for the fatal-error window: logs the cleanup, asks JavaFX to exit, then queues
 * System.exit(0) on the FX thread to end the JVM.
 */
package com.melvivik.testnav;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

final class ShutdownOnCloseHandler implements EventHandler<WindowEvent> {

      @Override
      public final void handle(WindowEvent event) {

          PageLoader.log.info( "Cleaning up resources before shutdown after Fatal Error" );

          Platform.exit();

          Platform.runLater(new Runnable() {
              @Override
              public void run() {
                  System.exit(0);
              }
          });

      }

}
