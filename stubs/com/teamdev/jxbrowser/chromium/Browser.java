// Stand-in for the embedded browser library (older API): an in-memory browser that keeps its URL, window object and listeners, fires the load events and logs every script.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.RenderListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Browser {

    static final Logger LOG = LoggerFactory.getLogger("jxbrowser.standin");
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final String id = "o" + COUNT.incrementAndGet();
    private final List<LoadListener> loadListeners = new CopyOnWriteArrayList<>();
    private final List<RenderListener> renderListeners = new CopyOnWriteArrayList<>();
    private final CacheStorage cacheStorage = new CacheStorage(id);
    private final PluginManager pluginManager = new PluginManager(id);
    private final BrowserContext context = new BrowserContext(id);
    private volatile JSObject window = new JSObject();
    private volatile String url = "about:blank";
    private volatile double zoomLevel;
    private volatile LoadHandler loadHandler;
    private volatile PermissionHandler permissionHandler;

    public Browser(BrowserType type) {
        LOG.info("{}: created ({})", id, type);
    }

    public void executeJavaScript(String script) {
        LOG.info("exec[{}]: {}", id, oneLine(script));
    }

    public JSValue executeJavaScriptAndReturnValue(String script) {
        LOG.info("exec[{}]: {}", id, oneLine(script));
        if (script.equals("window")) {
            return window;
        }
        if (script.contains("_native.initialize()")) {
            // the page's engine answers its initialize call with a number once it is ready
            return new JSValue(1.0);
        }
        return JSValue.UNDEFINED;
    }

    private static String oneLine(String script) {
        return script.replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }

    public CacheStorage getCacheStorage() {
        return cacheStorage;
    }

    public void loadURL(String url) {
        LOG.info("{}: load {}", id, url);
        load(url);
    }

    public void loadHTML(String html) {
        LOG.info("{}: load html ({} chars)", id, html.length());
        load("about:blank");
    }

    private synchronized void load(String newUrl) {
        url = newUrl;
        window = new JSObject();
        // the list iterates over a snapshot, so a listener may remove itself while called
        for (LoadListener listener : loadListeners) {
            listener.onDocumentLoadedInFrame(() -> true);
        }
        for (LoadListener listener : loadListeners) {
            listener.onFinishLoadingFrame(new FinishLoadingEvent() {
                @Override
                public boolean isMainFrame() {
                    return true;
                }

                @Override
                public String getValidatedURL() {
                    return newUrl;
                }
            });
        }
        LOG.info("{}: loaded {}", id, newUrl);
    }

    public void stop() {
        LOG.info("{}: stop", id);
    }

    public void addLoadListener(LoadListener listener) {
        loadListeners.add(listener);
        LOG.info("{}: load listener added", id);
    }

    public void removeLoadListener(LoadListener listener) {
        loadListeners.remove(listener);
        LOG.info("{}: load listener removed", id);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void addRenderListener(RenderListener listener) {
        renderListeners.add(listener);
        LOG.info("{}: render listener added", id);
    }

    public void setLoadHandler(LoadHandler handler) {
        loadHandler = handler;
        LOG.info("{}: load handler set", id);
    }

    public BrowserContext getContext() {
        return context;
    }

    public void setPermissionHandler(PermissionHandler handler) {
        permissionHandler = handler;
        LOG.info("{}: permission handler set", id);
    }

    public String getRemoteDebuggingURL() {
        for (String chromiumSwitch : BrowserPreferences.getChromiumSwitches()) {
            if (chromiumSwitch.startsWith("--remote-debugging-port=")) {
                return "http://localhost:" + chromiumSwitch.substring("--remote-debugging-port=".length());
            }
        }
        return null;
    }

    public void setZoomLevel(double level) {
        zoomLevel = level;
        LOG.info("{}: zoom {}", id, level);
    }
}
