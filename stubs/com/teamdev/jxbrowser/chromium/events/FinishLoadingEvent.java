// Stand-in for the embedded browser library (older API): a frame has loaded a URL.
package com.teamdev.jxbrowser.chromium.events;

public interface FinishLoadingEvent {

    boolean isMainFrame();

    String getValidatedURL();
}
