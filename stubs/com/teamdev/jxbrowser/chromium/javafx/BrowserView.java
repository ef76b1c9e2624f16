// Stand-in for the embedded browser library (older API): a blank JavaFX view with one child; scroll events go to its scroll handler.
package com.teamdev.jxbrowser.chromium.javafx;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.InputEventsHandler;

import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.slf4j.LoggerFactory;

public class BrowserView extends StackPane {

    private volatile InputEventsHandler<ScrollEvent> scrollEventsHandler;

    public BrowserView(Browser browser) {
        getChildren().add(new Region());
        addEventFilter(ScrollEvent.SCROLL, event -> {
            InputEventsHandler<ScrollEvent> handler = scrollEventsHandler;
            if (handler != null && handler.handle(event)) {
                event.consume();
            }
        });
    }

    public void setDragAndDropEnabled(boolean enabled) {
        LoggerFactory.getLogger("jxbrowser.standin").info("view: drag and drop {}", enabled ? "enabled" : "disabled");
    }

    public void setScrollEventsHandler(InputEventsHandler<ScrollEvent> handler) {
        scrollEventsHandler = handler;
    }
}
