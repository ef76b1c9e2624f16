package com.melvivik.testnav;

import java.net.URL;

/**
 * Provides quick access to a UrlResolver implementation and utility methods
 * for it.
 */
public final class UrlUtils {
    /**
     * A single resolver is shared by all callers of this static utility.
     */
    private static final UrlResolver resolver = new UrlResolverImpl();
    
    /**
     * Resolves a URL using the shared resolver
     * @param url The URL to resolve
     * @return The resolved value
     */
    public static String resolveUrl(URL url) {
        String result = null;
        
        result = resolver.resolve(url);
        
        return result;
    }
}
