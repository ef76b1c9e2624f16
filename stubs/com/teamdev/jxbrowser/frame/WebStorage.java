// Stand-in for the embedded browser library: a page's session storage, kept in memory per browser.
package com.teamdev.jxbrowser.frame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebStorage {

    private static final Logger LOG = LoggerFactory.getLogger("jxbrowser.standin");

    private final Map<String, String> items = new ConcurrentHashMap<>();

    public void putItem(String key, String value) {
        items.put(key, value);
        LOG.info("sessionStorage: {} = {}", key, value);
    }

    String getItem(String key) {
        return items.get(key);
    }
}
