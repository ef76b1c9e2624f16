// Stand-in for the embedded browser library (older API): the default load handling, letting backspace navigate back.
package com.teamdev.jxbrowser.chromium;

public class DefaultLoadHandler implements LoadHandler {

    @Override
    public boolean canNavigateOnBackspace() {
        return true;
    }
}
