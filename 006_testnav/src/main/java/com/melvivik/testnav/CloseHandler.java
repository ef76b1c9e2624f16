/*
 * Handles a close request on the fatal-error window: it logs a cleanup message, asks the JavaFX
 * runtime to exit, then queues System.exit(0) on the FX thread to end the process.
 */
package com.melvivik.testnav;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;

final class CloseHandler implements EventHandler {

    CloseHandler(ErrorStageRunnable parent) {
    }

    @Override
    public final void handle(Event event) {
        PageLoader.log.info("Cleaning up resources before shutdown after Fatal Error");
        Platform.exit();
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                System.exit(0);
            }
        });
    }
}
