// Stand-in for the embedded browser library: reports the remote debugging address (when a port is set); it shows no window.
package com.teamdev.jxbrowser.browser;

import java.util.Optional;

public final class DevTools {

    private final Browser browser;
    private final Optional<String> url;

    DevTools(Browser browser, int port) {
        this.browser = browser;
        this.url = port > 0 ? Optional.of("http://localhost:" + port) : Optional.empty();
    }

    public Optional<String> remoteDebuggingUrl() {
        return url;
    }

    public void show() {
        Callbacks.LOG.info("{}: dev tools shown at {}", browser, url.orElse("(no debugging port)"));
    }
}
