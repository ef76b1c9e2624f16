/*
 * Calls the launcher's checkForUpdate through reflection. The constructor looks up the launcher
 * singleton and the method once; checkForUpdate later invokes it and returns false when the lookup
 * or the call failed.
 */
package com.melvivik.testnav;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherUpdateChecker {
  private static final Logger logger = LoggerFactory.getLogger(LauncherUpdateChecker.class);
  private Object launcher = null;
  private Method checkForUpdateMethod = null;
  private Class[] paramTypes = {};
  private Object[] args = {};

  public LauncherUpdateChecker() {
    try {
      Class launcherClass = Class.forName("com.melvivik.testnav.launch.Launcher", true, LauncherUpdateChecker.class.getClassLoader());
      // getInstance is invoked as a static method, so the first invoke argument is ignored; the
      // empty args array supplies no parameters.
      launcher = launcherClass.getMethod("getInstance", paramTypes).invoke(args, args);

      // If not already loaded, we need to try the parent
      if (launcher == null) {
        launcherClass = Class.forName("com.melvivik.testnav.launch.Launcher", true, LauncherUpdateChecker.class.getClassLoader().getParent());
        launcher = launcherClass.getMethod("getInstance", paramTypes).invoke(args, args);
      }
      // The method is taken from whichever class was resolved last; any reflection exception above
      // leaves it null, which checkForUpdate treats as unavailable.
      checkForUpdateMethod = launcherClass.getMethod("checkForUpdate", paramTypes);
    } catch (ClassNotFoundException
        | SecurityException
        | IllegalArgumentException
        | NoSuchMethodException
        | IllegalAccessException
        | InvocationTargetException e) {
      logger.warn("Error in getting interface back to launcher : {}", e.getMessage());
    }
  }

  public final Boolean checkForUpdate() {
    Boolean updated = false;
    if (checkForUpdateMethod == null) {
      logger.warn("Unable to check for update because it is null");
      return updated;
    }

    try {
       // The result is cast to Boolean; an invocation failure is logged and the default false is
       // returned.
       updated = (Boolean) checkForUpdateMethod.invoke(launcher, args);
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      logger.warn("Unable to check for update : {}", e.getMessage());
    }
    return updated;
  }
}
