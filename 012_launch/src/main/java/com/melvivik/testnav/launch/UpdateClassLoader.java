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
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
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
 * Implements and ordered update classpath lookup against a controller classpath
 */
public final class UpdateClassLoader extends ClassLoader implements Closeable {

    private Map resourcePaths = null;
    private Map classCache = null;
    private boolean debug = false;

    /**
     * Constructor.
     *
     * @param theParent The parent class loader from which to search after checking update paths
     * @param resourcePaths Map of resource paths to jar path for location of resources
     * @param theClassCache Map of a cache of class resource paths and byte array definitions of them
     * @param theDebug Enables/disabled debugging statements
     */
    public UpdateClassLoader(final ClassLoader theParent, final Map resourcePaths, final Map theClassCache, final boolean theDebug) {
        // Parent is only consulted after the update paths, reversing the usual delegation order.
        super(theParent);
        this.resourcePaths = resourcePaths;
        classCache = theClassCache;
        debug = theDebug;
        // setURLStreamHandlerFactory may be called once per JVM; a second UpdateClassLoader throws
        // Error here.
        URL.setURLStreamHandlerFactory(new JarTnHandlerFactory());
    }

    /**
     * Overridden loadClass method.
     *
     * @param theClassName Name of class to find
     * @return A Class object representing the fully loaded class
     * @throws ClassNotFoundException Thrown if class can't be found
     */
    @Override
    public final Class loadClass(final String theClassName) throws ClassNotFoundException {
        return loadClass(theClassName, false);
    }

    /**
     * Overridden findClass method
     * @param theClassName Name of class to find
     * @return A Class object representing the fully loaded class
     */
    @Override
    protected final Class findClass(final String theClassName) {
        // findOnly true keeps findClass from logging where the class came from.
        return findClassInUpdate(theClassName, false, true);
    }

    /**
     * Overridden loadClass method.   Will search update paths, and then parent.
     *
     * @param theClassName Name of class to load
     * @param theDoResolve Boolean flag indicating whether the Class should be
     * resolved
     * @return A Class object representing the loaded class
     * @throws ClassNotFoundException Throw is class can't be found
     */
    @Override
    protected final Class loadClass(final String theClassName, final boolean theDoResolve) throws ClassNotFoundException {
        // Update jars are searched first so updated classes shadow the parent copies.
        Class loadedClass = findClassInUpdate(theClassName, theDoResolve, false);
        if (loadedClass == null) {
            if (debug) {
                Launcher.b.log("Loading " + theClassName + " from parent classloader");
            }
            // Throws ClassNotFoundException when neither the update nor the parent has the class.
            loadedClass = super.loadClass(theClassName, theDoResolve); // fall back to the parent classloader
            if (loadedClass == null) {
                throw new ClassNotFoundException(theClassName);
            }
        }

        return loadedClass;
    }

    /**
     * Overridden getResource method.   Searches for resource from update paths first, then from parent.
     *
     * @param resourceName Name of resource to find
     * @return Resource found, or null if not found
     */
    @Override
    public final URL getResource(final String resourceName) {
        if (debug) {
            Launcher.b.log("getResource called for " + resourceName);
        }

        URL theResource = null;

        String path = getUpdatePath(resourceName);
        if (path != null) {
            // jarUrl may return null on a bad path, which then falls through to the parent.
            theResource = jarUrl(path, resourceName);

            if (theResource != null && debug) {
                Launcher.b.log("getResource found " + resourceName + " in update : " + theResource);
            }
        }

        if (theResource == null) {
            // try the parent
            theResource = super.getResource(resourceName);

            if (debug) {
                if (theResource != null) {
                    Launcher.b.log("getResource found " + resourceName + " in parent : " + theResource);
                } else {
                    Launcher.b.log("getResource not found " + resourceName);
                }
            }
        }

        return theResource;
    }

    /**
     * Overridden getResources method, checks update paths and then parent.
     *
     * @param resourceName Name of resources to retrieve
     * @return Enumeration of URL
     * @throws IOException Thrown if there are read/write problems
     */
    @Override
    public final Enumeration getResources(final String resourceName) throws IOException {
        if (debug) {
            Launcher.b.log("getResources called for " + resourceName);
        }

        Enumeration toReturn;

        // An update hit yields just that one URL; parent copies are not added to the enumeration.
        URL url = getResource(resourceName);
        if (url != null) {
            List list = new ArrayList();
            list.add(url);
            toReturn = Collections.enumeration(list);
        } else {
            toReturn = super.getResources(resourceName);
        }

        return toReturn;
    }

    /**
     * Overridden findResource method, checks update paths only.
     *
     * @param resourceName Name of resource to find
     * @return Resource object if found, otherwise null
     */
    @Override
    protected final URL findResource(final String resourceName) {
        if (debug) {
            Launcher.b.log("findResource called for " + resourceName);
        }

        URL url = null;

        String path = getUpdatePath(resourceName);
        if (path != null) {
            url = jarUrl(path, resourceName);

            if (url != null && debug) {
                Launcher.b.log("findResource found " + resourceName + " in update : " + url);
            }
        }

        if (url == null && debug) {
            Launcher.b.log("findResource not found " + resourceName);
        }

        return url;
    }

    /**
     * Overridden findResources method.   Returns an empty enumeration if not found in update.
     *
     * @param resourceName Name of resource to find
     * @return Enumeration of URL
     */
    @Override
    protected final Enumeration findResources(final String resourceName) {
        if (debug) {
            Launcher.b.log("findResources called for " + resourceName);
        }

        // An empty enumeration, not null, is returned when nothing is found.
        Enumeration urlEnum = Collections.emptyEnumeration();
        List urlList = new ArrayList();
        // look for resource in update only
        URL url = findResource(resourceName);
        if (url != null) {
            urlList.add(url);
        }

        if (!urlList.isEmpty()) {
            urlEnum = Collections.enumeration(urlList);
        }

        return urlEnum;
    }

    /**
     * Overridden getResourceAsStream.
     *
     * @param resource Name of resource to get as stream.
     * @return InputStream associated with requested resource
     */
    @Override
    public final InputStream getResourceAsStream(final String resource) {
        if (debug) {
            Launcher.b.log("getResourceAsStream called for " + resource);
        }

        InputStream is = null;

        URL url = getResource(resource);
        if (url == null) {
            is = getParent().getResourceAsStream(resource);
            if (is != null && debug) {
                Launcher.b.log("getResourceAsStream found " + resource + " in parent");
            }
        } else {
            try {
                URLConnection con = url.openConnection();
                // Caching is disabled so a replaced jar is not read from a stale cached handle.
                con.setUseCaches(false);
                is = con.getInputStream();
                if (is != null && debug) {
                    Launcher.b.log("getResourceAsStream found " + resource + " in update");
                }
            } catch (IOException ex) {
                // A failed open is reported as not found, without logging.
                return null;
            }
        }

        return is;
    }

    /**
     * Method that attemps to load a class within the current update
     * classloader.
     *
     * @param theClassName Name of class to find
     * @param theDoResolve Boolean flag indicating if the Class should be
     * resolved
     * @param findOnly true when called from findClass; suppresses the
     * debug message about where the class was loaded from
     * @return A Class object representing the loaded Class
     */
    private synchronized Class findClassInUpdate(final String theClassName, final boolean theDoResolve, final boolean findOnly) {
        // Synchronized so two threads cannot define the same class twice, which defineClass would
        // reject.
        byte[] classAsBytes = null;
        Class result = findLoadedClass(theClassName);
        URL codeSource = null;
        String logString = null;

        // java.* classes are never defined here since defineClass refuses that package; they go to
        // the parent.
        if (!theClassName.startsWith("java.") && result == null) {
            // Example: com.melvivik.Foo becomes com/melvivik/Foo.class, the key used in
            // resourcePaths and the cache.
            String classResourcePath = theClassName.replace(".", "/") + ".class";
            String jarPath = getUpdatePath(classResourcePath);

            if (jarPath != null) {
                logString = "Loading " + theClassName + " from update classloader";

                // read class from the appropriate jar ...
                if (classCache == null || (classAsBytes = (byte[]) classCache.get(classResourcePath)) == null || classAsBytes.length == 0) {
                    File file = new File(jarPath);
                    // A missing jar leaves classAsBytes null and the class falls back to the
                    // parent.
                    if (file.exists()) {

                        ZipInputStream zis = null;
                        try {
                            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
                            ZipEntry entry;

                            // loop through entries until class is found
                            int size;
                            byte[] buffer = new byte[2048];
                            while ((entry = zis.getNextEntry()) != null) {

                                if (!entry.isDirectory() && entry.getName().equals(classResourcePath)) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    try {
                                        // read bytes of class file from jar
                                        while ((size = zis.read(buffer)) > 0) {
                                            baos.write(buffer, 0, size);
                                        }
                                    } catch (Exception e) {
                                        Launcher.b.log("Error reading class " + classResourcePath
                                                + " file from jar " + jarPath);
                                    }

                                    // Partial or empty bytes are still cached and defined, so
                                    // defineClass may then throw ClassFormatError.
                                    classAsBytes = baos.toByteArray();

                                    // add class to classCache
                                    if (classCache != null) {
                                        classCache.put(classResourcePath, classAsBytes);
                                    }

                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                if (zis != null) {
                                    zis.close();
                                }
                            } catch (IOException ex) {
                                // ignore
                            }
                        }
                    }
                }

                try {
                    // The code source points at the jar file itself.
                    codeSource = new URI("file:" + jarPath).toURL();
                } catch (URISyntaxException | MalformedURLException me) {
                    Launcher.b.log("Invalid class location " + jarPath + " provided when construction code source url");
                }
            } else if (theClassName.startsWith("com.melvivik")) {
                // read the class bytes through the parent classloader
                logString = "Loading " + theClassName + " from update classloader (via parent)";

                InputStream is = getParent().getResourceAsStream(classResourcePath);
                try {
                    if (is != null) {
                        URL resourceUrl = getParent().getResource(classResourcePath);
                        try {
                            // Falls back to the resource URL itself when it is not a jar URL, such
                            // as a class directory.
                            JarURLConnection jarUrlcon = (JarURLConnection) resourceUrl.openConnection();
                            codeSource = jarUrlcon.getJarFileURL();
                        } catch (Exception e) {
                            codeSource = resourceUrl;
                        }

                        // read bytes from is
                        int size;
                        byte[] buffer = new byte[2048];
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            // read bytes of class file from jar
                            while ((size = is.read(buffer)) > 0) {
                                baos.write(buffer, 0, size);
                            }
                        } catch (Exception e) {
                            Launcher.b.log("Error reading resource " + classResourcePath + " from parent classloader");
                        }

                        // get array of bytes
                        classAsBytes = baos.toByteArray();
                    } else {
                        Launcher.b.log("Unable to find resource " + classResourcePath + " in parent classloader");
                    }
                } catch (Exception ex) {
                    Launcher.b.log("Error getting resource from parent classloader : " + ex.getMessage());
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }

            // When the bytes cannot be read, result stays null and loadClass asks the parent.
            if (classAsBytes != null) {
                ProtectionDomain domain = null;
                try {
                    // Unsigned code source; a null location is allowed.
                    CodeSource codeSourceObj = new CodeSource(codeSource != null ? codeSource : null, (CodeSigner[]) null);
                    domain = new ProtectionDomain(codeSourceObj, null, this, null);
                } catch (Exception e) {
                    Launcher.b.log("Error creating CodeSource for " + theClassName + ", source : "
                            + codeSource
                            + ".  Error : " + e.getMessage());
                }

                // Called with a null domain if building it failed, giving the default domain.
                result = defineClass(theClassName, classAsBytes, 0, classAsBytes.length, domain);

                if (theDoResolve) {
                    resolveClass(result);
                }
            }
        }

        // log statement
        if (debug && logString != null && !findOnly) {
            Launcher.b.log(logString);
        }

        return result;
    }

    @Override
    public final void close() {
        Launcher.b.log("Closing update classloader");
    }

    /**
     * Gets the location of the resource specified by the resourceName, or null
     * if the resource is not present in the update directory.
     * @param resourceName The name of the resource for which to find a path
     * @return A String holding the path of the jar file that contains the resource
     */
    private String getUpdatePath(String resourceName) {
        String updatePath = null;
        // A null or empty map means no update is present, so every lookup returns null.
        if (resourcePaths != null && !resourcePaths.isEmpty()) {
            updatePath = (String) resourcePaths.get(resourceName);
        }
        return updatePath;
    }

    /**
     * Creates a URL that points to the location of the given resource within the given jar file.
     *
     * @param jarPath Path to jar file that contains resource
     * @param resourcePath Full jar path to resource
     * @return URL to resource
     */
    private static URL jarUrl(String jarPath, String resourcePath) {
        URL result = null;
        try {
            // Backslashes become slashes so Windows paths form a valid URI.
            jarPath = jarPath.replace("\\", "/");
            // Example: jartn:file:/c:/u/a.jar!/x/y.txt, read by JarTnConnection.
            result = new URI("jartn:" + new File(jarPath).toURI() + "!/" + resourcePath).toURL();
        } catch (URISyntaxException | MalformedURLException me) {
            Launcher.b.log("Error getting correct jar url.  jarPath : " + jarPath + ", resourcePath : " + resourcePath);
        }
        return result;
    }
}
