// Stand-in for the embedded browser library (older API): told about each load.
package com.teamdev.jxbrowser.chromium.events;

public interface LoadListener {

    void onFinishLoadingFrame(FinishLoadingEvent event);

    void onFailLoadingFrame(FailLoadingEvent event);

    void onDocumentLoadedInFrame(FrameLoadEvent event);
}
