/*
 * Creates the native provider: on Linux it comes from the application's service component, and
 * elsewhere the provider class is defined inside a private class loader so that its native
 * libraries are looked up through this loader. getProvider builds the provider once under a lock.
 * On non-Linux systems it initializes the provider class through the singleton loader, and the
 * System.loadLibrary calls in that class then reach findLibrary. findLibrary searches the update
 * package directory, then a native folder under the working directory, then each java.library.path
 * entry, and caches each hit by library name.
 */
package com.melvivik.testnav.natives;

import com.melvivik.testnav.AppComponent;
import com.melvivik.testnav.AppModule;
import com.melvivik.testnav.LinuxProvider;
import com.melvivik.testnav.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeLibraryLoader extends ClassLoader {

    private static final Logger logger = LoggerFactory.getLogger(NativeLibraryLoader.class);
    /**
     * Empty until setUpdatePackagePath is called; when present it ends in a slash, so findLibrary
     * can append a mapped file name directly.
     */
    private static Optional<String> updatePackagePath = Optional.empty();
    /**
     * The only class name this loader defines itself; loadClass hands every other name to the
     * parent.
     */
    private static final String providerClassName = WindowsNativeProvider.class.getName();

    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * loader.
     */
    private static volatile NativeLibraryLoader instance = null;
    private static final Object instanceLock;

    private static NativeLibraryLoader getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new NativeLibraryLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Only hits are stored, so a missing library is searched for again on the next request.
     */
    private Map<String, File> libraryCache;
    private Map<String, Class> classCache;
    /**
     * Stays null while creation fails, so a later getProvider call tries again.
     */
    private static volatile NativeProvider provider = null;
    private static final Object providerLock;

    private NativeLibraryLoader() {
        // The parent is the loader of this class, so shared types such as the NativeProvider
        // interface resolve to the same classes and the provider instance can be used as a
        // NativeProvider.
        super(NativeLibraryLoader.class.getClassLoader());

        this.libraryCache = new HashMap<>();
        this.classCache = new HashMap<>();
    }

    public static void setUpdatePackagePath(final String updatePackagePath) {
        // For example "/opt/update" becomes "/opt/update/", and findLibrary then tests
        // "/opt/update/Controller.dll" on Windows.
        NativeLibraryLoader.updatePackagePath = Optional.of(updatePackagePath + "/");
    }

    /**
     * Get native provider and load the necessary libraries, if necessary.
     */
    public static NativeProvider getProvider() {

        // prevent race conditions between threads
        if (provider == null) {
            synchronized (providerLock) {
                // check again in synchronized block
                if (provider == null) {
                    try {
                        if (RuntimeEnvironment.isLinux()) {
                            // on Linux the provider comes from the native services factory
                            AppComponent npf = AppModule.createComponent();
                            provider = npf.createService();
                        } else {
                            // on other platforms the provider is loaded through this class loader
                            Class<? extends NativeProvider> p = (Class<? extends NativeProvider>)
                                    Class.forName(providerClassName, true, NativeLibraryLoader.getInstance());
                            // Passing true to Class.forName runs the provider's static initializer
                            // now, so its library loads resolve through this loader's findLibrary
                            // while the lock is still held.
                            provider = p.getDeclaredConstructor().newInstance();
                        }
                    } catch (Exception e) {
                        // Only Exception subclasses are caught: such a failure is logged and null
                        // is returned. An Error, such as one raised from the provider's static
                        // initializer, reaches the caller.
                        logger.debug("in getProvider, exception", e);
                    }
                }
            }
        }
        return provider;
    }

    @Override
    protected synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        // Delegating every other name keeps the provider's dependencies, including the interface
        // it implements, shared with the rest of the application.
        if (!name.equals(this.providerClassName)) {
            return super.loadClass(name, resolve);
        }


        // see if we've already loaded it
        Class clazz = this.classCache.get(name);
        if (clazz == null) {
            // find the resource in the classpath
            String path = '/' + name.replace('.', '/') + ".class";
            // For example "com.melvivik.testnav.natives.WindowsNativeProvider" is read from
            // "/com/melvivik/testnav/natives/WindowsNativeProvider.class"; a missing resource
            // yields null.
            byte[] bytes = this.readResource(path);
            try {
                // Defining the bytes here makes this loader the class's defining loader, which
                // routes its native library requests to findLibrary. If bytes is null, reading
                // bytes.length throws inside the try.
                clazz = this.defineClass(name, bytes, 0, bytes.length, this.getClass().getProtectionDomain());
            } catch (Exception e) {
                // Any failure, including a missing resource, becomes a ClassNotFoundException
                // without the original cause.
                throw new ClassNotFoundException();
            }
        }
        if (resolve) {
            this.resolveClass(clazz);
        }
        return clazz;
    }

    @Override
    protected String findLibrary(String libraryName) {
        File library = null;

        library = this.libraryCache.get(libraryName);
        if (library == null) {

            // For example "Controller" maps to "Controller.dll" on Windows, "libController.so" on
            // Linux and "libController.dylib" on macOS.
            String libName = System.mapLibraryName(libraryName);

            // look for macOS libraries under the .jnilib extension instead of .dylib
            if (libName.contains(".dylib")) {
                libName = libName.replace(".dylib", ".jnilib");
            }

            Optional<File> possibleLibrary = Optional.empty();

            /*
             * If an update package has been downloaded, get the library from there.
             */
            if (NativeLibraryLoader.updatePackagePath.isPresent()) {
                File testLibrary = new File(NativeLibraryLoader.updatePackagePath.get() + libName);
                if (testLibrary.exists()) {
                    logger.info("msg=\"Using library from update package.\", libraryName=\"{}\"", libraryName);
                    possibleLibrary = Optional.of(testLibrary);
                }
            }

            /*
             * Did not find native in the update package. Check app's base path.
             */
            if (!possibleLibrary.isPresent()) {
                // Relative paths resolve against the working directory, so Windows tests
                // "app/native/Controller.dll" and Linux tests "native/libController.so".
                String libRelativePath = "native/";
                if (RuntimeEnvironment.isWindows()) {
                    libRelativePath = "app/" + libRelativePath;
                }

                libRelativePath += libName;
                File testLibrary = new File(libRelativePath);
                if (testLibrary.exists()) {
                    logger.info("msg=\"Using library from app's base path.\", libraryName=\"{}\"", libraryName);
                    possibleLibrary = Optional.of(testLibrary);
                } else {
                    String libraryRelativePath = libRelativePath;
                    /*
                     * Did not find native in the update package or app's base path. Check Java's library path.
                     */
                    String javaLibPath = System.getProperty("java.library.path");
                    if (javaLibPath != null) {
                        // strip a leading separator so the path can be appended to each library directory
                        if (libraryRelativePath.startsWith(File.separator)) {
                            libraryRelativePath = libraryRelativePath.substring(1);
                        }
                        // The property is split on the platform path separator, ";" on Windows and
                        // ":" elsewhere, giving one directory per entry.
                        List<String> paths = Stream.of(javaLibPath)
                                .map(path -> path.split(File.pathSeparator))
                                .flatMap(Arrays::stream)
                                .collect(Collectors.toList());

                        for (String path : paths) {
                            if (!path.endsWith(File.separator)) {
                                path += File.separator;
                            }

                            // The relative path keeps its native folder, so the entry "/usr/lib"
                            // is tested as "/usr/lib/native/libController.so". normalize collapses
                            // dot segments and duplicate separators, and the first file that
                            // exists wins.
                            testLibrary = new File(FilenameUtils.normalize(path + libraryRelativePath));
                            if (testLibrary.exists()) {
                                logger.info("msg=\"Using library from Java's library path.\", libraryRelativePath=\"{}\"", libraryRelativePath);
                                possibleLibrary = Optional.of(testLibrary);
                                break;
                            }
                        }
                    }
                }
            }

            if (possibleLibrary.isPresent()) {
                library = possibleLibrary.get();
                this.libraryCache.put(libraryName, library);
            }
        }

        String absPath = null;
        if (library != null) {
            absPath = library.getAbsolutePath();
        } else {
            logger.warn("msg=\"Library not found.\", libraryName=\"{}\"", libraryName);
        }
        // With null, the JVM falls back to its own search of the library paths and throws
        // UnsatisfiedLinkError if that also finds nothing.
        return absPath;
    }

    @Override
    protected void finalize() {
    }

    /**
     * Returns the whole resource as bytes, or null when the resource is absent or a read fails.
     * Both streams are closed either way, and close errors are ignored.
     */
    private byte[] readResource(String path) {
        byte[] data = null;
        InputStream is = this.getClass().getResourceAsStream(path);
        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                int len;
                // read returns -1 at end of stream, which ends the loop; only the len bytes
                // actually read are copied.
                while ((len = is.read(buf)) > 0) {
                    baos.write(buf, 0, len);
                }
                data = baos.toByteArray();
            } catch (IOException e) {
                data = null;
            } finally {
                try {
                    baos.close();
                } catch (Exception e2) {
                }
                try {
                    is.close();
                } catch (Exception e2) {
                }
            }
        }
        return data;
    }

    static {
        // reference the Linux provider class
        LinuxProvider.class.getName();
        NativeLibraryLoader.instance = null;
        NativeLibraryLoader.provider = null;
        // This block runs after the field initializers above it, and class initialization
        // completes before getInstance or getProvider can use the locks.
        instanceLock = new Object();
        providerLock = new Object();
    }
}
