package com.melvivik.testnav;

import java.net.URL;

/**
 * Interface for implementations which resolve URLs.
 */
public interface UrlResolver {
    
    /**
     * Resolves a URL.
     *
     * @param url The url to resolve
     * @return The resolved value
     */
    String resolve(final URL url);
}
