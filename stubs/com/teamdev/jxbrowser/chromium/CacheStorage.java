// Stand-in for the embedded browser library (older API): the browser cache, empty as nothing is fetched.
package com.teamdev.jxbrowser.chromium;

public final class CacheStorage {

    private final String browser;

    CacheStorage(String browser) {
        this.browser = browser;
    }

    public void clearCache() {
        Browser.LOG.info("{}: cache cleared", browser);
    }
}
