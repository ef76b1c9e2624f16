package com.melvivik.testnav;

import java.net.Proxy;
import java.net.URL;

public interface HttpConnector {
	HttpResponse request(URL url, Proxy p);
	HttpResponse requestWithBody(URL url, Proxy p, byte[] body);
	HttpResponse requestHead(URL url, Proxy p);
	HttpResponse requestDelete(URL url, Proxy p);
}
