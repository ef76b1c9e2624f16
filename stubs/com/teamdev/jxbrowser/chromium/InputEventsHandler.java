// Stand-in for the embedded browser library (older API): handles an input event; true consumes it.
package com.teamdev.jxbrowser.chromium;

public interface InputEventsHandler<T> {

    boolean handle(T event);
}
