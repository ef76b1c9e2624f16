// Stand-in for the embedded browser library (older API): a render listener that does nothing until overridden.
package com.teamdev.jxbrowser.chromium.events;

public class RenderAdapter implements RenderListener {

    @Override
    public void onRenderGone(RenderEvent event) {
    }
}
