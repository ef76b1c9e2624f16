// Stand-in for the embedded browser library: asked for each key press in the page; kept, as nothing is typed here.
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;

@FunctionalInterface
public interface PressKeyCallback {

    Response on(Params params);

    interface Params {

        KeyPressed event();
    }

    interface KeyPressed {

        KeyModifiers keyModifiers();

        KeyCode keyCode();
    }

    final class Response {

        private static final Response PROCEED = new Response();

        private Response() {
        }

        public static Response proceed() {
            return PROCEED;
        }

        @Override
        public String toString() {
            return "proceed";
        }
    }
}
