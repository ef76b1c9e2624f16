package com.melvivik.testnav.launch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Handler for the 'jartn' protocol: reads a resource from a jar file into memory and
 * serves it as a byte array stream.  Used by {@link com.melvivik.testnav.launch.UpdateClassLoader}
 * for resources contained in updated jar files.
 *
 */
final class JarTnStreamHandler extends URLStreamHandler
	{
	/**
	 * The factory argument is unused.
	 */
	JarTnStreamHandler(URLStreamHandlerFactory factory)
		{
		}

	@Override
	protected URLConnection openConnection(URL u)
		{
		return new URLConnection(u)
			{
			@Override
			public void connect()
				{
				}

			@Override
			public InputStream getInputStream()
				{
				ByteArrayInputStream bais = null;

				try
					{
					// The jartn URL's file part already has the form file-URI!/entry, so putting
					// jar: in front gives a standard jar URL.
					URL jarUrl = new URL("jar:" + url.getFile());
					JarURLConnection conn = (JarURLConnection)jarUrl.openConnection();
					// Caching is turned off so the jar file is not held open in the JVM's jar
					// cache.
					conn.setUseCaches(false);
					try (InputStream in = conn.getInputStream())
						{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						LauncherUtils.copyStream(in, baos);
						bais = new ByteArrayInputStream(baos.toByteArray());
						}
					catch (Exception e)
						{
						Launcher.logger.log("Error reading stream : " + e.getMessage());
						}
					}
				catch (Exception e)
					{
					Launcher.logger.log("Error opening jar : " + e.getMessage());
					}
				// Null is returned when opening or reading fails, not an exception, so callers
				// must check for it.
				return bais;
				}
			};
		}
	}
