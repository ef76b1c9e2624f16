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
    CachedResponse fetch( URL url, Proxy proxy);

    /**
     * Post fetch request.
     *
     *
     * @param url the url of the content to fetch
     * @param proxy the proxy to use, if any
     * @return the content
     */
    CachedResponse post( URL url, Proxy proxy, byte[] content);

    /**
     * Head fetch request.
     *
     * @param url the url of the resource
     * @param proxy the proxy to use, if any
     * @return the content fetched
     */
    CachedResponse head( URL url, Proxy proxy );

    /**
     * Options fetch request.
     *
     * @param url the url of the resource
     * @param proxy the proxy to use, if any
     * @return the content fetched
     */
    CachedResponse options( URL url, Proxy proxy );

    /** The fetch, post and head requests that do not check the server's certificate. */
    CachedResponse getIgnoringSsl( URL url, Proxy proxy );

    /**
     * Like post, but the server's certificate is not checked.
     */
    CachedResponse postIgnoringSsl( URL url, Proxy proxy, byte[] content );

    /**
     * Like head, but the server's certificate is not checked; options has no such variant.
     */
    CachedResponse headIgnoringSsl( URL url, Proxy proxy );


}
