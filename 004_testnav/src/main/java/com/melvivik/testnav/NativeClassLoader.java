package com.melvivik.testnav;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class loader that defines the default native provider class itself and resolves native
 * libraries (.jnilib or .dll) from the native library directory.
 * 
 */
public class NativeClassLoader extends ClassLoader {

   private static final Logger logger = LoggerFactory.getLogger(NativeClassLoader.class);

   // This is the name of the subdirectory in which native libraries are located.
   private static String nativeDirectory = "native/";
   /**
    * Only this class is defined by this loader itself; every other class goes to the parent.
    */
   private static final String defaultProviderClassName = NativeProviderDefault.class.getName();
   /**
    * On Linux the provider is FocusListener, which this loader does not define itself, so it comes
    * from the parent.
    */
   private static final String linuxProviderClassName = FocusListener.class.getName();
   
   private static volatile NativeClassLoader instance = null;
   private static volatile NativeInterface provider = null;

   private static final Object instanceLock = new Object();
   private static final Object providerLock = new Object();
   /**
    * This is just a singleton to ensure that we don't conflict with multiple native class loaders.
    * @return the existing NativeClassLoader instance, or a newly created one
    */
   private static NativeClassLoader getInstance() {
      if (instance == null) {
         synchronized(instanceLock) {
            if (instance == null) {
               instance = new NativeClassLoader();
            }
         }
      }
      return instance;
   }
   /**
    * Sets the library sub-directory path.
    * @param dir - the name of the directory containing native libraries.
    */
   public static void setNativeDirectory(String dir){
      // Takes effect only for libraries not yet cached by findLibrary.
      nativeDirectory = dir + "/";
   }
   
   /**
    * Returns null if creating the provider failed; the failure is logged at debug level and
    * retried on the next call.
    */
   public static NativeInterface getProvider() {
      if (provider == null) {
         synchronized(providerLock) {
            if (provider == null) {
               String providerClassName;
               if (AppEnvironment.isLinux()) {
                  providerClassName = linuxProviderClassName;
               }
               else {
                  providerClassName = defaultProviderClassName;
               }
               try {
                  Class      providerClass = Class.forName(providerClassName, 
                     true,  // initialize
                     NativeClassLoader.getInstance());
                  // The default provider is defined by this loader, so native libraries loaded
                  // from it resolve through findLibrary.
                  provider= (NativeInterface) providerClass.newInstance();
               }
               catch(Exception e) {
                  logger.debug("in getProvider, exception", e);
               }
            }
         }
      }
      
      return provider;
   }
   /**
    * Caches the files that correspond to their library entries.
    */
   private java.util.Map        libraryFileCache = new HashMap();

   /**
    * Cache for previously-defined classes.
    */
   private java.util.Map classCache = new HashMap();
   //////////////////////////////////////////////////////////////////////////////////////////////////
   // creation/destruction and other lifecycle stuff
   //////////////////////////////////////////////////////////////////////////////////////////////////
   
   /**
    * Creates the class loader with the loader of this class as its parent.
    */
   protected NativeClassLoader() {
      super(NativeClassLoader.class.getClassLoader());
   }
   /**
    * <p>
    * Defines the default provider class from its class file resource; all other
    * classes are delegated to the parent class loader.
    * </p>
    * 
    * @param className the name of the class to look for in the ClassLoader
    * @param resolveClass switch indicating if class should be resolved after loading
    * @return the class that relates to the class name parameter
    */
   @Override
   protected synchronized Class loadClass(String className, boolean resolveClass) throws ClassNotFoundException {
      Class clazz = null;

      // Defining only the provider class here, rather than letting the parent load it, ties its
      // native libraries to this loader.
      if (!className.equals(defaultProviderClassName)) {
         return super.loadClass(className, resolveClass);
      }
      
      // The cache is only read; classes are never put into it, so repeated loads depend on the
      // synchronized method and defineClass's duplicate check.
      clazz = (Class) classCache.get(className);

      if (clazz == null) {
         // readResource returns null when the resource is missing, which makes the length access
         // throw and is reported as ClassNotFoundException.
         byte[] clazzBytes = readResource("/" + className.replace('.', '/') + ".class");
         try {
            clazz = defineClass(className,
               clazzBytes,
               0,
               clazzBytes.length,
               getClass().getProtectionDomain()
            );
         }
         catch (Exception e) {
            // The cause is dropped, including a LinkageError? no: Errors are not Exceptions and
            // propagate unchanged.
            throw new ClassNotFoundException();
         }
      }
      
      if (resolveClass) {
         resolveClass(clazz);
      }

      return clazz;
   }
   /**
    * Gets the native libray file name as mapped by a platform dependent way
    * by calling {@code System.mapLibraryName} method and prepends the nativeDirectory.
    * @param name - The name of the library file
    */
   @Override
   protected String findLibrary(String name) {
      // Returns a path under nativeDirectory relative to the working directory, whether or not the
      // file exists.
      String        libraryName;
      File          libraryFile;

      libraryFile = (File) libraryFileCache.get(name);
      
      if (libraryFile == null) {
         // On Mac OS, System.mapLibraryName() may return a name with the .dylib extension;
         // use the .jnilib extension instead.
         libraryName = nativeDirectory + System.mapLibraryName(name);
         // Example: "foo" maps to native/libfoo.dylib on macOS and is rewritten to
         // native/libfoo.jnilib.
         if (libraryName.indexOf(".dylib") != -1) {
            String        temp = libraryName;
            
            libraryName = temp.replace(".dylib", ".jnilib");
            libraryFile = new File(libraryName);
         } else {
            libraryFile = new File(libraryName);
         }
         // Caching by bare name means later changes to nativeDirectory do not affect already
         // resolved libraries.
         libraryFileCache.put(name, libraryFile);
      }
      return libraryFile.getAbsolutePath();
   }
   /**
    * Does nothing.
    */
   @Override
   protected void finalize() {
      // Nothing interesting.
   }
   /** 
    * Reads the contents of the named resource, e.g. a class file.
    */
   private byte[] readResource(String resourceName) {
      InputStream istream;
      ByteArrayOutputStream ostream;
      
      // Access the specified resource

      byte[] buffer = null;

      //
      // Access the resource

      istream = getClass().getResourceAsStream(resourceName);

      if (istream != null) {
         //
         // Read the resource into a byte array

         ostream = new ByteArrayOutputStream();
         buffer = new byte[4096];

         try{
            // A read of 0 cannot occur with a non-empty buffer, so the loop stops only at end of
            // stream.
            for (int rc = 0; (rc = istream.read(buffer)) > 0;) {
               ostream.write(buffer, 0, rc);
            }

            buffer = ostream.toByteArray();
         }
         catch (IOException e) {
            buffer = null;
         }
         finally{
            try {
               ostream.close();
            } catch (Exception ioe) { }
            try{
               istream.close();
            } catch (Exception ioe) { }
         }
      }
      return buffer;
   }
}
