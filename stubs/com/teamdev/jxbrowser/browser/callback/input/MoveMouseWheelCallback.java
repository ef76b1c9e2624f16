// Stand-in for the embedded browser library: asked for each mouse wheel move in the page; kept, as nothing scrolls here.
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.ui.KeyModifiers;

@FunctionalInterface
public interface MoveMouseWheelCallback {

    Response on(Params params);

    interface Params {

        MouseWheelMoved event();
    }

    interface MouseWheelMoved {

        KeyModifiers keyModifiers();

        float deltaY();
    }

    final class Response {

        private static final Response PROCEED = new Response("proceed");
        private static final Response SUPPRESS = new Response("suppress");

        private final String name;

        private Response(String name) {
            this.name = name;
        }

        public static Response proceed() {
            return PROCEED;
        }

        public static Response suppress() {
            return SUPPRESS;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
