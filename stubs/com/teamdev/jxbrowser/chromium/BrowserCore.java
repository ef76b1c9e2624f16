// Stand-in for the embedded browser library (older API): there is no Chromium core to start, so initializing is only logged.
package com.teamdev.jxbrowser.chromium;

public final class BrowserCore {

    private BrowserCore() {
    }

    public static void initialize() {
        Browser.LOG.info("browser core initialized");
    }
}
