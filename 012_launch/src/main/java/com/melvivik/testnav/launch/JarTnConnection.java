package com.melvivik.testnav.launch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a "jartn" resource fully into memory through an uncached jar connection
 */
final class JarTnConnection extends URLConnection {

    JarTnConnection(URL url) {
        super(url);
    }

    @Override
    public final void connect() {
    }

    @Override
    public final InputStream getInputStream() {
        InputStream inputStream = null;
        try {
            // turn the jartn url into a jar url
            URL jarUrl = new URI("jar:" + url.getFile()).toURL();

            // get jar connection, ie. JarURLConnection
            JarURLConnection jarConnection = (JarURLConnection) jarUrl.openConnection();
            // Uncached so the jar file is not held open and can be replaced by later updates.
            jarConnection.setUseCaches(false);

            // copy the resource into memory
            try (InputStream in1 = jarConnection.getInputStream()) {
                ByteArrayOutputStream barr = new ByteArrayOutputStream();
                // The whole resource is copied into memory, then the jar stream closes.
                LauncherUtils.copyStream(in1, barr);
                inputStream = new ByteArrayInputStream(barr.toByteArray());
            } catch (Exception e) {
                Launcher.logger.log("Error reading stream : " + e.getMessage());
            }
        } catch (Exception e) {
            Launcher.logger.log("Error opening jar : " + e.getMessage());
        }
        // Returns null rather than throwing when the jar or entry cannot be read.
        return inputStream;
    }
}
