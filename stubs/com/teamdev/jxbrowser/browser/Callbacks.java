// Stand-in for the embedded browser library: keeps one callback per type and the observers per event type.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class Callbacks {

    static final Logger LOG = LoggerFactory.getLogger("jxbrowser.standin");

    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();

    public <C> void set(Class<C> type, C callback) {
        callbacks.put(type, callback);
        LOG.info("{}: {} set", this, type.getSimpleName());
    }

    public <E> Subscription on(Class<E> type, Observer<E> observer) {
        List<Observer<?>> list = observers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
        list.add(observer);
        LOG.info("{}: {} observer added", this, type.getSimpleName());
        return () -> {
            list.remove(observer);
            LOG.info("{}: {} observer removed", this, type.getSimpleName());
        };
    }

    <C> C callback(Class<C> type) {
        return type.cast(callbacks.get(type));
    }

    @SuppressWarnings("unchecked")
    <E> void fire(Class<E> type, E event) {
        // a copy-on-write list iterates over a snapshot, so an observer may unsubscribe while called
        for (Observer<?> observer : observers.getOrDefault(type, List.of())) {
            ((Observer<E>) observer).on(event);
        }
    }
}
