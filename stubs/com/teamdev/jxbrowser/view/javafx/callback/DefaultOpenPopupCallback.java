// Stand-in for the embedded browser library: the default popup handling, which logs the popup (no window opens).
package com.teamdev.jxbrowser.view.javafx.callback;

import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;

import org.slf4j.LoggerFactory;

public final class DefaultOpenPopupCallback implements OpenPopupCallback {

    @Override
    public Response on(Params params) {
        LoggerFactory.getLogger("jxbrowser.standin").info("popup opened for {}", params.popupBrowser().url());
        return new Response() {
            @Override
            public String toString() {
                return "proceed";
            }
        };
    }
}
