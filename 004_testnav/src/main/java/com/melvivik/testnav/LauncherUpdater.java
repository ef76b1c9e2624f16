package com.melvivik.testnav;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to find the check for update method in the Launcher class inside the particular classloader.
 * 
 */
public class LauncherUpdater {

   private static final Logger logger = LoggerFactory.getLogger(LauncherUpdater.class); 
   
   private Object     launcherInstance = null;
   private Method     checkForUpdateMethod = null;
   private Class[]    noArgTypes = new Class[0];
   private Object[]   noArgs = new Object[0];
   
   /**
    * Lookup failures are only logged, leaving checkForUpdateMethod null so checkForUpdate returns
    * false.
    */
   public LauncherUpdater() {
      Class          launcherClass = null;
      
      try {
         // Get the "Launcher" class in this current class loader
         // Launcher supports updating, so we should check for updates using its class
         launcherClass = Class.forName("com.melvivik.testnav.launch.Launcher", true, LauncherUpdater.class.getClassLoader());
         // getInstance is static, so the receiver passed to invoke is ignored.
         launcherInstance = launcherClass.getMethod("getInstance", noArgTypes).invoke(noArgs, noArgs);
         // A null singleton here means the Launcher in this loader was never started, so the
         // parent loader's copy is tried.
         if (launcherInstance == null) {
            // Try to instance the Launcher in the parent classloader
            launcherClass = Class.forName("com.melvivik.testnav.launch.Launcher", true, LauncherUpdater.class.getClassLoader().getParent());
            launcherInstance = launcherClass.getMethod("getInstance", noArgTypes).invoke(noArgs, noArgs);
         }
         // The method is taken from whichever class produced the instance, so invoke matches its
         // receiver.
         checkForUpdateMethod = launcherClass.getMethod("checkForUpdate", noArgTypes);
      }
      catch (ClassNotFoundException | SecurityException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
         logger.warn("Error in getting interface back to launcher : {}", ex.getMessage());
      }
   }
   
   /**
    * Returns false when the launcher could not be reached, when the call throws, or when it
    * returns false.
    */
   public final Boolean checkForUpdate() {
      Boolean     retval = false;
      
      if (checkForUpdateMethod == null) {
         // We don't have a reference to the launcher Method implementing update checks...log a message and return false
         logger.warn("Unable to check for update because method was not found via reflection");
         return retval;
      }
      
      Object oRetVal;
      try {
         // Call the launcher's checkForUpdate
         oRetVal = checkForUpdateMethod.invoke(launcherInstance, noArgs);
         // A non-Boolean result would throw ClassCastException, which is not caught here.
         retval = (Boolean) oRetVal;
      }
      catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
         logger.warn("Unable to check for update : {}", ex.getMessage());
      }
      
      return retval;
   }

}
