// Stand-in for the embedded browser library: the event of a failed frame load; never fired, as nothing is fetched here.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public interface FrameLoadFailed {

    Frame frame();

    String url();
}
