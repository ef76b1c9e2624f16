// Stand-in for the embedded browser library: removes the observer it was returned for.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Subscription {

    void unsubscribe();
}
