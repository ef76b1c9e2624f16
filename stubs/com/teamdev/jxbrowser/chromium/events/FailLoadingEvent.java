// Stand-in for the embedded browser library (older API): a frame failed to load; never fired, as nothing is fetched here.
package com.teamdev.jxbrowser.chromium.events;

public interface FailLoadingEvent {

    boolean isMainFrame();

    String getValidatedURL();
}
