/*
 * Class loader that looks in updated jar files before its parent for both classes and resources.
 * updatedPaths maps an entry path, such as com/a/B.class or a resource name, to the jar that holds
 * it; classBytesCache, when supplied, keeps class bytes read from those jars under the same key.
 * loadClass first tries findUpdateClass, which defines classes from updated jars, or for
 * com.melvivik names not in the updates re-defines the parent's bytes here; anything else goes to
 * the parent. Resources found in updates are returned as jartn: URLs, served by the stream handler
 * factory registered in the constructor.
 */
package com.melvivik.testnav.launch;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Creates a classloader containing the updated jar files found after getting the updates.
 */
public final class UpdateClassLoader extends ClassLoader implements Closeable
	{
	private Map classBytesCache = null;
	/**
	 * When this is null or empty, nothing is served from updates, because getUpdatedPath then
	 * always returns null.
	 */
	private Map updatedPaths = null;
	private boolean debug = false;
	
	public UpdateClassLoader(ClassLoader parentClassLoader, Map updatedPaths, Map classBytesCache, boolean debug)
		{
		super(parentClassLoader);

		this.updatedPaths = updatedPaths;
		this.classBytesCache = classBytesCache;
		this.debug = debug;

		// The JDK accepts a URL stream handler factory only once per JVM, so a second construction
		// of this loader throws Error; returning null for other protocols leaves the built-in
		// handlers in place.
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory()
			{
			@Override
			public URLStreamHandler createURLStreamHandler(String protocol)
				{
				if ("jartn".equals(protocol))
					{
					return new JarTnStreamHandler(this);
					}

				return null;
				}
			});
		}

	@Override
	public Class loadClass(String name) throws ClassNotFoundException
		{
		return this.loadClass(name, false);
		}

	/**
	 * Returns null rather than throwing when nothing is found, which is why loadClass checks the
	 * result of super.loadClass for null.
	 */
	@Override
	protected Class findClass(String name)
		{
		return this.findUpdateClass(name, false, true);
		}

	@Override
	protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
		// Tried before the parent, so an updated class takes the place of the parent's copy of the
		// same name.
		Class c = this.findUpdateClass(name, resolve, false);
		if (c == null)
			{
			if (this.debug)
				{
				Launcher.logger.log("Loading " + name + " from parent classloader");
				}
			c = super.loadClass(name, resolve);
			if (c == null)
				{
				throw new ClassNotFoundException(name);
				}
			}

		return c;
		}
	
	@Override
	public URL getResource(String name)
		{
		if (this.debug)
			{
			Launcher.logger.log("getResource called for " + name);
			}
		//look for reference to resource in updated jars first
		URL resource = null;
		String updatePath = getUpdatedPath(name);
		if (updatePath != null)
			{
			// Example: jar path /u/a.jar and name conf/x.properties give
			// jartn:file:/u/a.jar!/conf/x.properties, which JarTnStreamHandler turns into a jar:
			// URL and reads fully into memory.
			resource = buildJarResourceUrl(updatePath, name);
			if (resource != null && this.debug)
				{
				Launcher.logger.log("getResource found " + name + " in update : " + resource);
				}
			}

		//if not found in updates, check parent
		if (resource == null)
			{
			resource = super.getResource(name);
			if (this.debug)
				{
				if (resource != null)
					{
					Launcher.logger.log("getResource found " + name + " in parent : " + resource);
					}
				else
					{
					Launcher.logger.log("getResource not found " + name);
					}
				}
			}

		return resource;
		}
	
	@Override
	public Enumeration getResources(String name) throws IOException
		{
		if (this.debug)
			{
			Launcher.logger.log("getResources called for " + name);
			}
		//look for reference to resource in updated jars first
		Enumeration resources = null;
		// When the update holds the name, only that one URL is returned, and matches from the
		// parent are not appended.
		URL resource = findResource(name);
		if (resource != null)
			{
			List l = new ArrayList();
			l.add(resource);
			resources = Collections.enumeration(l);
			}

		//if not found in updates, check parent
		if (resource == null)
			{
			resources = super.getResources(name);
			}

		return resources;
		}

	@Override
	protected URL findResource(String name)
		{
		if (this.debug)
			{
			Launcher.logger.log("findResource called for " + name);
			}
		URL resource = null;

		String updatePath = getUpdatedPath(name);
		if (updatePath != null)
			{
			resource = buildJarResourceUrl(updatePath, name);
			if (resource != null && this.debug)
				{
				Launcher.logger.log("findResource found " + name + " in update : " + resource);
				}
			}

		if (resource == null && this.debug)
			{
			Launcher.logger.log("findResource not found " + name);
			}

		return resource;
		}

	@Override
	protected Enumeration findResources(String name)
		{
		if (this.debug)
			{
			Launcher.logger.log("findResources called for " + name);
			}
		Enumeration resources = Collections.emptyEnumeration();
		List<URL> l = new ArrayList<>();
		URL resource = findResource(name);
		if (resource != null)
			{
			l.add(resource);
			}

		if (!l.isEmpty())
			{
			resources = Collections.enumeration(l);
			}

		return resources;
		}

	@Override
	public InputStream getResourceAsStream(String name)
		{
		if (this.debug)
			{
			Launcher.logger.log("getResourceAsStream called for " + name);
			}

		InputStream is = null;

		//try updates first
		URL resource = getResource(name);
		if (resource == null)
			{
			is = this.getParent().getResourceAsStream(name);
			if (is != null && this.debug)
				{
				Launcher.logger.log("getResourceAsStream found " + name + " in parent");
				}
			}
		else
			{
			try
				{
				URLConnection resourceConnection = resource.openConnection();
				resourceConnection.setUseCaches(false);
				is = resourceConnection.getInputStream();
				// On a read failure the jartn connection returns a null stream instead of
				// throwing, so is can be null here.
				if (is != null && this.debug)
					{
					Launcher.logger.log("getResourceAsStream found " + name + " in update");
					}
				}
			catch (IOException e)
				{
				is = null;
				}
			}

		return is;
		}

	/**
	 * Being synchronized and starting with findLoadedClass means a name is defined at most once by
	 * this loader; defining it a second time would throw LinkageError.
	 */
	private synchronized Class findUpdateClass(String name, boolean resolve, boolean includePackage)
		{
		Class c = findLoadedClass(name);
		String logMessage = null;
		// java.* names are left to the parent, since defineClass rejects them with
		// SecurityException.
		if (!name.startsWith("java.") && c == null)
			{
			byte[] bytes = null;

			URL location = null;
			// Example: com.a.B becomes com/a/B.class, which is the key for both updatedPaths and
			// the byte cache.
			String classFileSubpath = name.replace(".", "/") + ".class";

			String jarPath;
			if ((jarPath = getUpdatedPath(classFileSubpath)) != null)
				{
				logMessage = "Loading " + name + " from update classloader";

				//if no cache record for this class try to get class bytes
				if (this.classBytesCache == null || (bytes = (byte[])this.classBytesCache.get(classFileSubpath)) == null || bytes.length == 0)
					{
					//open zip file and locate class entry
					File jar = new File(jarPath);
					// If the jar file is gone, bytes stay null, no class is defined here and
					// loadClass falls back to the parent.
					if (jar.exists())
						{
						ZipInputStream zis = null;
						try
							{
							zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(jar)));
							ZipEntry ze = null;
							byte[] buffer = new byte[1024 * 2];
							// Entries are scanned in order, and the loop stops at the first one
							// whose name equals the class path.
							while ((ze = zis.getNextEntry()) != null)
								{
								if (!ze.isDirectory())
									{
									if (ze.getName().equals(classFileSubpath))
										{
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										try
											{
											int bytesRead = 0;
											// read returns -1 at the end of the current entry, not
											// of the whole archive, so this copies exactly one
											// class file.
											while ((bytesRead = zis.read(buffer)) > 0)
												{
												baos.write(buffer, 0, bytesRead);
												}
											}
										catch (Exception e)
											{
											Launcher.logger.log("Error reading class " + classFileSubpath + " file from jar " + jarPath);
											}
										bytes = baos.toByteArray();
										//store class bytes for later
										if (this.classBytesCache != null)
											{
											this.classBytesCache.put(classFileSubpath, bytes);
											}
										break;
										}
									}
								}
							}
						catch (Exception e)
							{
							e.printStackTrace();
							}
						finally
							{
							try
								{
								if (zis != null)
									{
									zis.close();
									}
								}
							catch (IOException e)
								{
								}
							}
						}
					}

				try
					{
					location = new URL("file:" + jarPath);
					}
				catch (MalformedURLException mue)
					{
					Launcher.logger.log("Invalid class location " + jarPath + " provided when construction code source url");
					}
				}
			else if (name.startsWith("com.melvivik"))
				{
				// Defining these bytes here makes this loader the class's defining loader, so the
				// class's references to other classes resolve through this loader and can pick up
				// updated versions.
				logMessage = "Loading " + name + " from update classloader (via parent)";
				//try parent
				InputStream is = this.getParent().getResourceAsStream(classFileSubpath);
				try
					{
					if (is != null)
						{
						URL url = this.getParent().getResource(classFileSubpath);
						try
							{
							// For a class inside a jar, the location becomes the jar file's URL;
							// any other URL, such as one for a directory entry, fails the cast and
							// is used as it is.
							JarURLConnection juc = (JarURLConnection)url.openConnection();
							location = juc.getJarFileURL();
							}
						catch (Exception e)
							{
							location = url;
							//just use whatever url has been provided
							}

						byte[] buffer = new byte[1024 * 2];
						int bytesRead = 0;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try
							{
							while ((bytesRead = is.read(buffer)) > 0)
								{
								baos.write(buffer, 0, bytesRead);
								}
							}
						catch (Exception e)
							{
							Launcher.logger.log("Error reading resource " + classFileSubpath + " from parent classloader");
							}

						bytes = baos.toByteArray();
						}
					else
						{
						Launcher.logger.log("Unable to find resource " + classFileSubpath + " in parent classloader");
						}
					}
				catch (Exception e)
					{
					Launcher.logger.log("Error getting resource from parent classloader : " + e.getMessage());
					}
				finally
					{
					try
						{
						if (is != null)
							{
							is.close();
							}
						}
					catch (IOException e)
						{
						//do nothing
						}
					}
				}

			if (bytes != null)
				{
				//create a ProtectionDomain whose code source is the class location
				ProtectionDomain pd = null;

				try
					{
					CodeSource code = new CodeSource(location, (CodeSigner[])null);
					// Builds an unsigned code source with no static permissions or principals, and
					// this loader as the owner.
					pd = new ProtectionDomain(code, null, this, null);
					}
				catch (Exception e)
					{
					Launcher.logger.log("Error creating CodeSource for " + name + ", source : " + location + ".  Error : " + e.getMessage());
					}

				//generate class for bytes
				c = defineClass(name, bytes, 0, bytes.length, pd);
				if (resolve)
					{
					resolveClass(c);
					}
				}
			}
		// Only logged for loadClass calls, where includePackage is false, so lookups through
		// findClass stay silent.
		if (this.debug && logMessage != null && !includePackage)
			{
			Launcher.logger.log(logMessage);
			}

		return c;
		}
	
	/**
	 * Only writes a log line; nothing held by the loader is released.
	 */
	public void close()
		{
		Launcher.logger.log("Closing update classloader");
		}

	private String getUpdatedPath(String subpath)
		{
		String path = null;
		if (this.updatedPaths != null && !this.updatedPaths.isEmpty())
			{
			path = (String)this.updatedPaths.get(subpath);
			}

		return path;
		}

	private static URL buildJarResourceUrl(String path, String resource)
		{
		URL resourceUrl = null;
		try
			{
			// Windows separators are normalised before the path is turned into a URI.
			path = path.replace("\\", "/");
			resourceUrl = new URL("jartn:" + new File(path).toURI() + "!/" + resource);
			}
		catch (MalformedURLException ex)
			{
			Launcher.logger.log("Error getting correct jar url.  jarPath : " + path + ", resourcePath : " + resource);
			}

		return resourceUrl;
		}
	}
