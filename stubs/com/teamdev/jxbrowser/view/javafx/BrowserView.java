// Stand-in for the embedded browser library: a blank JavaFX node standing for a browser's view.
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;

import javafx.scene.layout.StackPane;

public final class BrowserView extends StackPane {

    private final Browser browser;
    private final DragAndDrop dragAndDrop;

    private BrowserView(Browser browser) {
        this.browser = browser;
        this.dragAndDrop = new DragAndDrop(browser);
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    public DragAndDrop dragAndDrop() {
        return dragAndDrop;
    }

    public Browser getBrowser() {
        return browser;
    }
}
