// Stand-in for the embedded browser library (older API): told when the render process ends.
package com.teamdev.jxbrowser.chromium.events;

public interface RenderListener {

    void onRenderGone(RenderEvent event);
}
