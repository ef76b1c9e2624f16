package com.melvivik.testnav;

import java.net.URL;

/**
 * Resolves the given URL through the shared resolver
 */
public final class UrlLookup {

    // Initialize the resolver here
    private static final UrlResolver resolver = new UrlResolverImpl();

    public static String lookup(URL url) {
        Object client = null;
        // Returns whatever the single shared resolver gives for this URL.
        String resolveIP = resolver.resolve(url);
        return resolveIP;
    }
}
