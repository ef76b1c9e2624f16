// Stand-in for the embedded browser library: how a render process ended.
package com.teamdev.jxbrowser.browser.event;

public enum TerminationStatus {
    NORMAL_TERMINATION,
    STILL_RUNNING
}
