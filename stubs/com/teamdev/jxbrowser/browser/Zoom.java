// Stand-in for the embedded browser library: keeps the zoom level of a browser.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.zoom.ZoomLevel;

public final class Zoom {

    private final Browser browser;
    private volatile ZoomLevel level = ZoomLevel.P_100;

    Zoom(Browser browser) {
        this.browser = browser;
    }

    public void level(ZoomLevel level) {
        this.level = level;
        Callbacks.LOG.info("{}: zoom {}", browser, level);
    }
}
