// Stand-in for the embedded browser library (older API): decides on navigation by keyboard.
package com.teamdev.jxbrowser.chromium;

public interface LoadHandler {

    boolean canNavigateOnBackspace();
}
