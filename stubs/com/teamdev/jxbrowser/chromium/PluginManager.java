// Stand-in for the embedded browser library (older API): keeps the plugin filter (no plugin runs here).
package com.teamdev.jxbrowser.chromium;

public final class PluginManager {

    private final String browser;
    private volatile PluginFilter filter;

    PluginManager(String browser) {
        this.browser = browser;
    }

    public void setPluginFilter(PluginFilter filter) {
        this.filter = filter;
        Browser.LOG.info("{}: plugin filter set", browser);
    }
}
