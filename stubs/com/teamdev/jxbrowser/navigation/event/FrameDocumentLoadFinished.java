// Stand-in for the embedded browser library: fired when a frame's document is in place.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public interface FrameDocumentLoadFinished {

    Frame frame();
}
