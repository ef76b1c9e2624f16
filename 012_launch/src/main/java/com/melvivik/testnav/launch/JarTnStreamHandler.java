/*
 * Opens each jartn URL as a JarTnConnection, which reads the target jar entry into memory.
 */
package com.melvivik.testnav.launch;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens "jartn" URLs used by UpdateClassLoader.
 */
final class JarTnStreamHandler extends URLStreamHandler {

    @Override
    protected final URLConnection openConnection(URL url) {
        return new JarTnConnection(url);
    }
}
