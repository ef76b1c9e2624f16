/*
 * Defines the native provider class in its own class loader, so any System.loadLibrary call made
 * from that class resolves through this loader's findLibrary. findLibrary looks in a configurable
 * native directory and then in java.library.path. getProvider lazily creates one shared loader and
 * one Provider, using double-checked locking on volatile fields, and picks the app provider class
 * when AppContext2 asks for it. loadClass defines only the native provider class, from its .class
 * bytes on the classpath, and delegates every other name to the parent loader. Library files that
 * are found are cached by name.
 */
package com.melvivik.testnav;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeClassLoader extends ClassLoader {
    private static final Logger log = LoggerFactory.getLogger(NativeClassLoader.class);
    /**
     * This path is relative to the working directory and is replaced by setNativeDir. The app
     * directory below is used instead when AppContext2.usesAppNativeDir() is true.
     */
    private static String nativeDir = "native/";
    private static String appNativeDir = "app/native/";
    private static final String providerClassName = NativeProviderImpl.class.getName();
    private static final String appProviderClassName = AppProviderImpl.class.getName();
    private static volatile NativeClassLoader instance = null;
    private static volatile Provider provider = null;
    private static final Object instanceLock = new Object();
    private static final Object providerLock = new Object();

    private static NativeClassLoader getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new NativeClassLoader();
                }
            }
        }
        return instance;
    }

    /**
     * The trailing slash is added here, so "lib" becomes "lib/". Call this before the first
     * library lookup, because files already found stay cached in the loader.
     */
    public static void setNativeDir(String nativeDirLocation) {
        nativeDir = nativeDirLocation + "/";
    }

    /**
     * If creating the provider fails, the exception is only logged at debug level and null is
     * returned. The next call tries again.
     */
    public static Provider getProvider() {
        if (provider == null) {
            synchronized (providerLock) {
                if (provider == null) {
                    String cLass = NativeClassLoader.providerClassName;
                    if (AppContext2.usesAppProvider()) {
                        cLass = NativeClassLoader.appProviderClassName;
                    }
                    try {
                        // Passing true initializes the class, so its static initializer runs as
                        // soon as it is loaded through this loader.
                        Class c = Class.forName(cLass, true, getInstance());
                        provider = (Provider) c.newInstance();
                    } catch (Exception e) {
                        log.debug("in getProvider, exception", e);
                    }
                }
            }
        }
        return provider;
    }

    private Map libraryFileCache;
    private Map classCache;

    protected NativeClassLoader() {
        super(NativeClassLoader.class.getClassLoader());
        libraryFileCache = new HashMap();
        classCache = new HashMap();
    }

    // Only the native provider class is defined by this loader; everything else goes to the parent
    @Override
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class cls = null;
        if (name.equals(NativeClassLoader.providerClassName)) {
            cls = (Class)this.classCache.get(name);
            if (cls == null) {
                // A name such as a.b.C becomes /a/b/C.class. The leading slash makes the lookup
                // start at the classpath root.
                String path = "/" + name.replace('.', '/') + ".class";
                // If the bytes are missing, readResource returns null and the read of data.length
                // fails inside the try. That failure, like any defineClass failure, becomes
                // ClassNotFoundException.
                byte[] data = this.readResource(path);
                try {
                    cls = this.defineClass(name, data, 0, data.length, this.getClass().getProtectionDomain());
                } catch (Exception ex) {
                    throw new ClassNotFoundException();
                }
            }
            if (resolve) {
                this.resolveClass(cls);
            }
            return cls;
        }
        return super.loadClass(name, resolve);
    }

    @Override
    protected String findLibrary(String name) {
        File f = (File)this.libraryFileCache.get(name);
        if (f == null) {
            // On macOS mapLibraryName gives a name such as libfoo.dylib, which is then renamed to
            // libfoo.jnilib. The directory prefix stays on the name, so the java.library.path
            // search below looks for that same relative path under each entry.
            String libName = System.mapLibraryName(name);
            String tname = (AppContext2.usesAppNativeDir() ? NativeClassLoader.appNativeDir : NativeClassLoader.nativeDir) + libName;
            if (tname.indexOf(".dylib") != -1) {
                tname = tname.replace(".dylib", ".jnilib");
            }
            
            f = new File(tname);
            if (!f.exists()) {
                f = findInLibraryPath(tname);
            }
            if (f != null) {
                this.libraryFileCache.put(name, f);
            }
        }
        // Returning null lets the JVM fall back to its default library search. Only files that
        // were found are cached, so a miss is looked up again on the next call.
        if (f == null) {
            return null;
        }
        return f.getAbsolutePath();
    }

    @Override
    protected void finalize() {
    }

    /**
     * Returns null when the resource is absent or a read fails, and closes both streams in either
     * case.
     */
    private byte[] readResource(String path) {
        InputStream is = null;
        byte[] ret = null;
        is = this.getClass().getResourceAsStream(path);
        if (is != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                int count;
                while ((count = is.read(buf)) > 0) {
                    bos.write(buf, 0, count);
                }
                ret = bos.toByteArray();
            } catch (IOException ex) {
                ret = null;
            } finally {
                try {
                    bos.close();
                } catch (Exception ex4) {
                }
                try {
                    is.close();
                } catch (Exception ex5) {
                }
            }
        }
        return ret;
    }

    /**
     * The leading separator is removed so the name joins each entry as a relative path. Entries
     * are tried in java.library.path order and the first existing file wins. The result is null
     * when the property is unset or nothing matches.
     */
    private static File findInLibraryPath(String name) {
        File f = null;
        String libraryPath = System.getProperty("java.library.path");
        if (libraryPath != null) {
            if (name.startsWith(File.separator)) {
                name = name.substring(1);
            }
            List<String> paths = Stream.of(libraryPath)
                .map(path -> path.split(File.pathSeparator)) // String[]
                .flatMap(Arrays::stream) // Stream<String>
                .collect(Collectors.toList()); // List<String>
            Iterator i = paths.iterator();
            while (i.hasNext()) {
                String path = (String)i.next();
                if (!path.endsWith(File.separator)) {
                    path = path + File.separator;
                }
                File file = new File(path + name);
                
                if (file.exists()) {
                   f = file;
                   break;
                }
            }
        }
        return f;
    }
}
