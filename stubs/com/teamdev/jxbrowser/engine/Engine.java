// Stand-in for the embedded browser library: an engine without Chromium; it creates in-memory browsers and keeps its callbacks.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Engine {

    static final Logger LOG = LoggerFactory.getLogger("jxbrowser.standin");

    private final EngineOptions options;
    private final HttpCache httpCache = new HttpCache();
    private final Profiles profiles = new Profiles();
    private final Service plugins = new Service("plugins");
    private final Service network = new Service("network");
    private final Service permissions = new Service("permissions");
    private final List<Observer<?>> observers = new CopyOnWriteArrayList<>();

    private Engine(EngineOptions options) {
        this.options = options;
    }

    public static Engine newInstance(EngineOptions options) {
        LOG.info("engine: started with {}", options);
        return new Engine(options);
    }

    public Browser newBrowser() {
        return new Browser(options.remoteDebuggingPort);
    }

    public HttpCache httpCache() {
        return httpCache;
    }

    public Profiles profiles() {
        return profiles;
    }

    public Service plugins() {
        return plugins;
    }

    public Service network() {
        return network;
    }

    public Service permissions() {
        return permissions;
    }

    public <E> Subscription on(Class<E> type, Observer<E> observer) {
        observers.add(observer);
        LOG.info("engine: {} observer added", type.getSimpleName());
        return () -> observers.remove(observer);
    }
}
