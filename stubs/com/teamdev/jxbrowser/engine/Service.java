// Stand-in for the embedded browser library: an engine service (plugins, network, permissions) keeping one callback per type.
package com.teamdev.jxbrowser.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Service {

    private final String name;
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();

    Service(String name) {
        this.name = name;
    }

    public <C> void set(Class<C> type, C callback) {
        callbacks.put(type, callback);
        Engine.LOG.info("engine {}: {} set", name, type.getSimpleName());
    }
}
