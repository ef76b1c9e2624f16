package com.melvivik.testnav;

import java.net.Proxy;
import java.net.URL;

/**
 * Fetch layer for content items.
 */
public interface ContentFetcher {

    /**
     * Fetch content item.
     *
     *
     * @param url the url of the content to fetch
     * @param proxy the proxy to use, if any
     * @return the content
     */
    ContentResponse fetch( URL url, Proxy proxy);

    /**
     * Post fetch request.
     *
     *
     * @param url the url of the content to fetch
     * @param proxy the proxy to use, if any
     * @return the content
     */
    ContentResponse post( URL url, Proxy proxy, byte[] content);

    /**
     * Head fetch request.
     *
     * @param url the url of the resource
     * @param proxy the proxy to use, if any
     * @return the content fetched
     */
    ContentResponse head( URL url, Proxy proxy );

    /**
     * Options fetch request.
     *
     * @param url the url of the resource
     * @param proxy the proxy to use, if any
     * @return the content fetched
     */
    ContentResponse options( URL url, Proxy proxy );


}
