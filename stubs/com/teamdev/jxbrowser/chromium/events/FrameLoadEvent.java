// Stand-in for the embedded browser library (older API): a frame's document is in place.
package com.teamdev.jxbrowser.chromium.events;

@FunctionalInterface
public interface FrameLoadEvent {

    boolean isMainFrame();
}
