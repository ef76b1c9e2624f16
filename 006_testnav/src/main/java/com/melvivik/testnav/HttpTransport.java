package com.melvivik.testnav;

import java.net.Proxy;
import java.net.URL;

/***
 * Abstracted communication layer
 *
 */
public interface HttpTransport
{
    /**
     * Get request resource from server.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @return Cached resource for request.
     */
    CachedResource get(URL url, Proxy proxy);

    /**
     * Post body data to respective endpoint.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @param postData data to post with request.
     * @return response.
     */
    CachedResource post2(URL url, Proxy proxy, byte[] postData);

    /**
     * Attempt to pull head from url.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @return response.
     */
    CachedResource head2(URL url, Proxy proxy);

    /**
     * Request to delete respective endpoint.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @return response.
     */
    CachedResource delete(URL url, Proxy proxy);

    /**
     * Put respective endpoint with data.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @param postData data to post with request.
     * @return response.
     */
    CachedResource put(URL url, Proxy proxy, byte[] postData);

    /**
     * Request options data from endpoint.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @return response.
     */
    CachedResource options(URL url, Proxy proxy);
}
