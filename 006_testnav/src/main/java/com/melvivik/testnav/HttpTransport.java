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
    CachedResource post(URL url, Proxy proxy, byte[] postData);

    /**
     * Attempt to pull head from url.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @return response.
     */
    CachedResource head(URL url, Proxy proxy);

    /**
     * Get request resource from server, ignoring SSL errors.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @return response.
     */
    CachedResource getIgnoringSsl(URL url, Proxy proxy);

    /**
     * Post body data to respective endpoint, ignoring SSL errors.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @param postData data to post with request.
     * @return response.
     */
    CachedResource postIgnoringSsl(URL url, Proxy proxy, byte[] postData);

    /**
     * Attempt to pull head from url, ignoring SSL errors.
     * 
     * @param url endpoint.
     * @param proxy instance to use when creating the connection.
     * @return response.
     */
    CachedResource headIgnoringSsl(URL url, Proxy proxy);
}
