/*
 * Contract for sending plain, body-carrying, HEAD and DELETE requests for a URL through a given
 * Proxy, each returning a CachedResource.
 */
package com.melvivik.testnav;

import java.net.Proxy;
import java.net.URL;

public interface HttpConnector {
	CachedResource request(URL url, Proxy p);
	CachedResource requestWithBody(URL url, Proxy p, byte[] body);
	CachedResource requestHead(URL url, Proxy p);
	CachedResource requestDelete(URL url, Proxy p);
}
