// Stand-in for the embedded browser library: asked when a page offers to store a password; kept, as no page runs here.
package com.teamdev.jxbrowser.browser.callback;

@FunctionalInterface
public interface SavePasswordCallback {

    void on(Params params, Action action);

    interface Params {
    }

    interface Action {

        void ignore();
    }
}
