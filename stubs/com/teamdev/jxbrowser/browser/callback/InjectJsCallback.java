// Stand-in for the embedded browser library: asked on each document load, before the document's scripts would run.
package com.teamdev.jxbrowser.browser.callback;

@FunctionalInterface
public interface InjectJsCallback {

    Response on(Params params);

    interface Params {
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
