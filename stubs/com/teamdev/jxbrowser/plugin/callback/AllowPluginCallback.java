// Stand-in for the embedded browser library: asked whether a plugin may run; kept, as no plugin runs here.
package com.teamdev.jxbrowser.plugin.callback;

import com.teamdev.jxbrowser.plugin.Plugin;

@FunctionalInterface
public interface AllowPluginCallback {

    Response on(Params params);

    interface Params {

        Plugin plugin();
    }

    final class Response {

        private static final Response ALLOW = new Response("allow");
        private static final Response DENY = new Response("deny");

        private final String name;

        private Response(String name) {
            this.name = name;
        }

        public static Response allow() {
            return ALLOW;
        }

        public static Response deny() {
            return DENY;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
