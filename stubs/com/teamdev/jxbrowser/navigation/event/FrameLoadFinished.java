// Stand-in for the embedded browser library: fired when a frame has loaded a URL.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public interface FrameLoadFinished {

    Frame frame();

    String url();
}
