// Stand-in for the embedded browser library: an observer of one event type.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<E> {

    void on(E event);
}
