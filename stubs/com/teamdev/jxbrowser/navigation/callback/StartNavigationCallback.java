// Stand-in for the embedded browser library: asked before each load whether it may start.
package com.teamdev.jxbrowser.navigation.callback;

@FunctionalInterface
public interface StartNavigationCallback {

    Response on(Params params);

    @FunctionalInterface
    interface Params {

        String url();
    }

    final class Response {

        private static final Response START = new Response("start");
        private static final Response IGNORE = new Response("ignore");

        private final String name;

        private Response(String name) {
            this.name = name;
        }

        public static Response start() {
            return START;
        }

        public static Response ignore() {
            return IGNORE;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
