// Stand-in for the embedded browser library: asked to verify a server certificate; kept, as no connection is made here.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.tls.Certificate;

@FunctionalInterface
public interface VerifyCertificateCallback {

    Response on(Params params);

    interface Params {

        Certificate certificate();
    }

    final class Response {

        private static final Response VALID = new Response("valid");
        private static final Response DEFAULT_ACTION = new Response("defaultAction");

        private final String name;

        private Response(String name) {
            this.name = name;
        }

        public static Response valid() {
            return VALID;
        }

        public static Response defaultAction() {
            return DEFAULT_ACTION;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
