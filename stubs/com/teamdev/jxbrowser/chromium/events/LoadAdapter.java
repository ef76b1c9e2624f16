// Stand-in for the embedded browser library (older API): a load listener that does nothing until overridden.
package com.teamdev.jxbrowser.chromium.events;

public class LoadAdapter implements LoadListener {

    @Override
    public void onFinishLoadingFrame(FinishLoadingEvent event) {
    }

    @Override
    public void onFailLoadingFrame(FailLoadingEvent event) {
    }

    @Override
    public void onDocumentLoadedInFrame(FrameLoadEvent event) {
    }
}
