// Stand-in for the embedded browser library: loads a URL or HTML in memory and fires the load callbacks and events.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.time.Timestamp;

import java.time.Duration;

public final class Navigation extends Callbacks {

    private final Browser browser;
    private volatile boolean loading;

    Navigation(Browser browser) {
        this.browser = browser;
    }

    public void loadUrlAndWait(String url, Duration timeout) {
        LOG.info("{}: load {} (wait {})", browser, url, timeout);
        load(url);
    }

    public void loadUrlAndWait(String url, Timestamp timeout) {
        LOG.info("{}: load {} (wait {})", browser, url, timeout);
        load(url);
    }

    public void loadHtml(String html) {
        LOG.info("{}: load html ({} chars)", browser, html.length());
        load("about:blank");
    }

    public void stop() {
        LOG.info("{}: stop", browser);
    }

    public boolean isLoading() {
        return loading;
    }

    private synchronized void load(String url) {
        StartNavigationCallback start = callback(StartNavigationCallback.class);
        if (start != null && start.on(() -> url) == StartNavigationCallback.Response.ignore()) {
            LOG.info("{}: navigation blocked: {}", browser, url);
            return;
        }
        loading = true;
        try {
            Frame frame = new Frame(browser, browser.sessionStorage);
            browser.url = url;
            browser.mainFrame = frame;
            InjectJsCallback inject = browser.callback(InjectJsCallback.class);
            if (inject != null) {
                inject.on(new InjectJsCallback.Params() {
                });
            }
            Loaded loaded = new Loaded(frame, url);
            fire(FrameDocumentLoadFinished.class, loaded);
            fire(FrameLoadFinished.class, loaded);
            LOG.info("{}: loaded {}", browser, url);
        } finally {
            loading = false;
        }
    }

    @Override
    public String toString() {
        return browser + "/navigation";
    }

    private record Loaded(Frame frame, String url) implements FrameDocumentLoadFinished, FrameLoadFinished {
    }
}
