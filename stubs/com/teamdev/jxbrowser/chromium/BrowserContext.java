// Stand-in for the embedded browser library (older API): a browser's context, holding its network service.
package com.teamdev.jxbrowser.chromium;

public final class BrowserContext {

    private final NetworkService networkService;

    BrowserContext(String browser) {
        networkService = new NetworkService(browser);
    }

    public NetworkService getNetworkService() {
        return networkService;
    }
}
