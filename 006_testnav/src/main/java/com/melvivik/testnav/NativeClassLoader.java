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

/**
 * Class loader that defines the native controller class itself and looks up
 * its native libraries in the native directory or on java.library.path.
 */
public class NativeClassLoader extends ClassLoader 
{
    /** Logging. */
    private static final Logger logger = LoggerFactory.getLogger(NativeClassLoader.class);
    
    /** A directory where the native files can be found */
    private static String nativeDir = "native/";
    
    /** Class name of default native controller */
    private static final String defaultProviderName = NativeController.class.getName();

    /** Class name of the Linux provider */
    private static final String alternateProviderName = LinuxProvider.class.getName();
    
    /** Singleton instance */
    private static volatile NativeClassLoader instance = null;
    
    /** This is a reference to the NativeController or other provider to return from getProvider() */
    private static volatile ControllerApi provider = null;
    
    /** Synchronization lock */
    private static final Object instanceLock = new Object();
    
    /** Synchronization lock */
    private static final Object providerLock = new Object();
    
	/**
	 * Gets the singleton instance of the native class loader
	 * @return the class loader instance
	 */
	private static NativeClassLoader getInstance()
	{
		// instance is volatile, so the unlocked first read sees either null or a fully constructed
		// loader.
		if (NativeClassLoader.instance == null)
		{
			synchronized(NativeClassLoader.instanceLock)
			{
				if (NativeClassLoader.instance == null)		// Double-checked locking
				NativeClassLoader.instance = new NativeClassLoader();
			}
		}
		return NativeClassLoader.instance;
	}

	/**
	 * Sets the root directory path for native files. 
	 * @param nativeDir the directory holding the native files
	 */
	public static void setNativeDir(String nativeDir)
	{
		// Always appends "/", so a path that already ends in "/" gets a double separator.
		NativeClassLoader.nativeDir = nativeDir + "/";
	}
    
     /**
     * Gets an instance of the current provider (i.e.: implementation) of ControllerApi.
     * On Linux a different provider is used.
     * @return the provider, or null if it could not be created
     */
    public static ControllerApi getProvider()
    {
			// Creation failures are only logged at debug and leave provider null, so each later
			// call tries again.
			if (NativeClassLoader.provider == null)
			{
				synchronized(NativeClassLoader.providerLock)
				{
					if (NativeClassLoader.provider == null)		// Double-checked locking
					{
						String name;
						if (RuntimeEnvironment.isLinux())
						{
							name = alternateProviderName;
						}
						else
						{
						    name = defaultProviderName;
						}
                        try 
                        {
							// On Linux the provider comes from AppModule and name is not used.
							// Elsewhere NativeController is defined and initialized by this
							// loader.
							NativeClassLoader.provider = RuntimeEnvironment.isLinux() ? (ControllerApi) AppModule.createComponent().createService() : (ControllerApi) Class.forName(
								name, true, NativeClassLoader.getInstance()
							).newInstance();
						} 
                        catch (Exception ex) 
                        {
							logger.debug("in getProvider, exception", ex);
						}
					}
				}
			}
			return NativeClassLoader.provider;
	}
    
    /** Cache for library files */
    private Map libraryCache = new HashMap();
    
    /** Cache for native classes */
    private Map classCache = new HashMap();

    protected NativeClassLoader() 
    {
        // The parent is the loader of this class, which serves every class except the native
        // controller.
        super(NativeClassLoader.class.getClassLoader());
    }

    @Override
    protected synchronized Class loadClass(String className, boolean resolve) throws ClassNotFoundException 
    {
        // Only the native controller is defined here. The JVM resolves a class's
        // System.loadLibrary calls through findLibrary of the loader that defined it, so defining
        // the class here makes findLibrary below apply to its libraries.
        if (!className.equals(NativeClassLoader.defaultProviderName)) 
        {
            // ..let the standard class loader to load that class
            return super.loadClass(className, resolve);
        }

        // Cached because a second defineClass for the same name in one loader throws LinkageError.
        Class result = (Class)this.classCache.get(className);
        if (result == null) 
        {
            // For example "/com/melvivik/testnav/NativeController.class", read from the classpath
            // of this loader's class.
            String path = ("/" + className.replace('.', '/') + ".class");
            byte[] classBytes = readResource(path);
            try {
                // A missing resource leaves classBytes null; the resulting exception here surfaces
                // as ClassNotFoundException.
                result = defineClass(className, classBytes, 0, classBytes.length, getClass().getProtectionDomain());
            } catch (Exception e) {
                throw new ClassNotFoundException();
            }
            this.classCache.put(className, result);
        }
        if (resolve) 
        {
            resolveClass(result);
        }
        return result;
    }

    @Override
    protected String findLibrary(String libName) 
    {
        File result = (File)this.libraryCache.get(libName);
        if (result == null) 
        {
            // For example "foo" maps to foo.dll on Windows, libfoo.so on Linux and libfoo.dylib on
            // macOS.
            String mappedName = System.mapLibraryName(libName);
            String resourcePath = this.nativeDir + mappedName;
            
            // Try to fix for Mac OS
            int ix = resourcePath.indexOf(".dylib");
            if (ix != -1)
            {
            	// So libfoo.dylib is looked up as libfoo.jnilib.
            	resourcePath = resourcePath.replace(".dylib", ".jnilib");
            }
            
            // A relative nativeDir resolves against the working directory.
            File libFile = new File(resourcePath);
            if (!libFile.exists()) 
            {
                libFile = findLibraryFile(resourcePath);
            }
            result = (File)libFile;
            // Only hits are cached, so a missing library is searched again on the next call.
            // Returning null lets the JVM fall back to its own library path search.
            if (result != null) 
            {
                this.libraryCache.put(libName, result);
            }
        }
        if (result == null) 
        {
            return null;
        }
        return result.getAbsolutePath();
    }

    @Override
    protected void finalize() 
    {
        // Nothing to do here
    }

    /**
     * Returns null when the resource is absent or a read fails. The leading "/" makes the path
     * absolute instead of relative to this class's package.
     */
    private byte[] readResource(String resourcePath) 
    {
        byte[] result = null;
        InputStream in = getClass().getResourceAsStream(resourcePath);
        if (in != null) 
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            try 
            {
                while ((bytesRead = in.read(buffer)) > 0) 
                {
                    out.write(buffer, 0, bytesRead);
                }
                result = out.toByteArray();
            } 
            catch (IOException e) 
            {
                result = null;
            } 
            finally 
            {
                try
                {
                    out.close();
                }
                catch (Exception e)
                {
                }
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return result;
    }

    /**
     * libName is the whole relative path, e.g. "native/libfoo.so", so each entry is checked for
     * entry/native/libfoo.so. The first existing match wins, and the result is null when none
     * exists or the property is unset.
     */
    private static File findLibraryFile(String libName) 
    {
        File result = null;
        String javaPath = System.getProperty("java.library.path");
        if (javaPath != null) 
        {
            if (libName.startsWith(File.separator)) 
            {
                libName = libName.substring(1);
            }
            // Entries are split on ':' only.
            for (Iterator iter = ((List) Stream.of(javaPath)
            		.map(p -> p.split(":"))
            		.flatMap(Arrays::stream)        
            		.collect(Collectors.toList())).iterator(); iter.hasNext();)
            {
                String pathEntry = (String)iter.next();
                if (!pathEntry.endsWith(File.separator)) {
                    pathEntry = pathEntry + File.separator;
                }
                File possibleLibrary = new File(pathEntry + libName);
                if (possibleLibrary.exists()) 
                {
                    result = possibleLibrary;
                    break;
                }
            }
        }
        return result;
    }
}
