/*
 * Watches the screen layout while secondary screens are blocked. It waits 15 seconds, then every 5
 * seconds checks each screen for a blocking stage whose centre point falls on it. A non-primary
 * screen that has no such stage is blocked through AppContext.blockScreen on the JavaFX thread.
 * The loop ends when secondaryScreensBlocked turns false or when the thread is interrupted while
 * sleeping.
 */
package com.melvivik.testnav;

import java.util.Iterator;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

final class ScreenMonitor implements Runnable {
    final AppContext context;

    ScreenMonitor(AppContext context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            try {
                // An interrupt during this first delay is only logged; the loop below still runs
                // if the flag is set.
                Thread.sleep(15000L);
            } catch (InterruptedException ex) {
                AppContext.logger.error("Error during initial delay of monitoring for secondary displays", ex);
            }

            while (context.secondaryScreensBlocked) {
                ObservableList<Screen> screens = Screen.getScreens();

                for(Iterator screenIterator = screens.iterator(); screenIterator.hasNext();) {
                    Object o = screenIterator.next();
                    final Screen screen = (Screen) o;
                    boolean covered = false;

                    Rectangle2D rect;
                    if (context.blockingStages.size() > 0) {
                        for(Iterator stageIterator = context.blockingStages.iterator(); stageIterator.hasNext();) {
                            Object p = stageIterator.next();
                            Stage stage = (Stage)p;

                            // A 1x1 rectangle at the stage's centre identifies the one screen that
                            // the stage covers.
                            rect = new Rectangle2D(stage.getX() + stage.getWidth() / 2.0D, stage.getY() + stage.getHeight() / 2.0D, 1.0D, 1.0D);
                            ObservableList<Screen> screenList = Screen.getScreensForRectangle(rect);
                            // A stage counts only when its centre maps to exactly one screen.
                            if (screenList.size() == 1) {
                                Screen s = (Screen)screenList.get(0);
                                if (s.equals(screen) && !covered) {
                                    covered = true;
                                }
                            }
                        }
                    }

                    // If no stage belongs to this screen
                    if (screens.size() != context.blockingStages.size() + 1 && !Screen.getPrimary().equals(screen) && !covered) {
                        AppContext.logger.debug("New screen added while secondary displays are being blocked.  This new screen will be blocked also");
                        Platform.runLater(new Runnable() {
                            private Screen blockedScreen;

                            {
                                // Captures the screen for the task that runs later on the JavaFX
                                // thread.
                                blockedScreen = screen;
                            }

                            @Override
                            public final void run() {
                                context.blockScreen(blockedScreen);
                            }
                        });
                    }
                }

                Thread.sleep(5000L);
            }
        } catch (InterruptedException ex) {
            // monitoring ends when the thread is interrupted
        }
    }
}
