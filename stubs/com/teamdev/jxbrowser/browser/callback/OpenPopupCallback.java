// Stand-in for the embedded browser library: asked when a page opens a popup; kept, as no page runs here.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Browser;

@FunctionalInterface
public interface OpenPopupCallback {

    Response on(Params params);

    interface Params {

        Browser popupBrowser();
    }

    interface Response {
    }
}
