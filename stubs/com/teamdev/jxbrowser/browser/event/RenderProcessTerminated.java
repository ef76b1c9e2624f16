// Stand-in for the embedded browser library: the event of a render process ending; never fired, as no process runs here.
package com.teamdev.jxbrowser.browser.event;

public interface RenderProcessTerminated {

    TerminationStatus status();
}
