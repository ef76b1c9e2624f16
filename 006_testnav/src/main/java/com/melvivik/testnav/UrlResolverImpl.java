package com.melvivik.testnav;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Resolves a URL to the MIME type of the file its path names, or null when the type is unknown.
 */
public class UrlResolverImpl implements UrlResolver {

    @Override
    public final String resolve(final URL url) {
        String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
        try {
            String type = Files.probeContentType(Paths.get(name));
            if (type != null) {
                return type;
            }
        } catch (IOException | RuntimeException e) {
            // Fall back to the JDK's own table below
        }
        return URLConnection.guessContentTypeFromName(name);
    }
}
