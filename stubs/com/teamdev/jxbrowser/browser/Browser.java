// Stand-in for the embedded browser library: a browser without rendering; it keeps its URL, main frame, zoom and callbacks.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.frame.WebStorage;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public final class Browser extends Callbacks {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private final String id = "b" + COUNT.incrementAndGet();
    private final Navigation navigation = new Navigation(this);
    private final Zoom zoom = new Zoom(this);
    private final DevTools devTools;
    final WebStorage sessionStorage = new WebStorage();
    volatile Frame mainFrame = new Frame(this, sessionStorage);
    volatile String url = "about:blank";

    public Browser(int remoteDebuggingPort) {
        devTools = new DevTools(this, remoteDebuggingPort);
        LOG.info("{}: created", id);
    }

    public Optional<Frame> mainFrame() {
        return Optional.of(mainFrame);
    }

    public Navigation navigation() {
        return navigation;
    }

    public Zoom zoom() {
        return zoom;
    }

    public DevTools devTools() {
        return devTools;
    }

    public String url() {
        return url;
    }

    @Override
    public String toString() {
        return id;
    }
}
