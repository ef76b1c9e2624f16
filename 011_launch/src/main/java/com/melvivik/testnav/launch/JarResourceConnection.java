/*
 * Serves a resource packed inside a jar by turning this URL's file part into a jar: URL and
 * reading the whole entry into memory. connect does nothing, and all work happens in
 * getInputStream. Any failure is logged and yields null instead of an exception.
 */
package com.melvivik.testnav.launch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

final class JarResourceConnection extends URLConnection {

	JarResourceConnection(URL url) {
		super(url);
	}

	@Override
	public void connect() {
	}

	@Override
	public InputStream getInputStream() {
		InputStream inputStream = null;
		try {
			// A file part of file:/x/app.jar!/a.txt becomes jar:file:/x/app.jar!/a.txt.
			URI uri = new URI("jar:" + url.getFile());
			URL jarUrl = uri.toURL();

			JarURLConnection jarConn = (JarURLConnection) jarUrl.openConnection();
			// Without caching, closing the entry stream lets the jar file be released.
			jarConn.setUseCaches(false);

			try (InputStream stream = jarConn.getInputStream()) {
				// copy the entry into memory so the jar stream can be closed
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				LauncherUtils.copyStream(stream, baos);
				inputStream = new ByteArrayInputStream(baos.toByteArray());
			} catch (Exception e) {
				Launcher.logger.log("Error reading stream : " + e.getMessage());
			}
		} catch (Exception e) {
			Launcher.logger.log("Error opening jar : " + e.getMessage());
		}
		return inputStream;
	}

}
