/*
 * Supplies the handler for the jartn protocol and returns null for any other, which leaves those
 * protocols to the JVM's built-in handlers.
 */
package com.melvivik.testnav.launch;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Provides the "jartn" URL protocol used by UpdateClassLoader.
 */
final class JarTnHandlerFactory implements URLStreamHandlerFactory {
    @Override
    public final URLStreamHandler createURLStreamHandler(String protocol) {
        URLStreamHandler h;
        if ("jartn".equals(protocol)) {
            h = new JarTnStreamHandler(this);
        } else {
            h = null;
        }
        return h;
    }
}
