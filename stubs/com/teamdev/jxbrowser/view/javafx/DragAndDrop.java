// Stand-in for the embedded browser library: a view's drag and drop setting (the blank view takes no drops).
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;

import org.slf4j.LoggerFactory;

public final class DragAndDrop {

    private final Browser browser;

    DragAndDrop(Browser browser) {
        this.browser = browser;
    }

    public void disable() {
        LoggerFactory.getLogger("jxbrowser.standin").info("{}: drag and drop disabled", browser);
    }
}
