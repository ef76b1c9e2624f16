package com.melvivik.testnav;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class supports the ability to check for update by calling the
 * checkForUpdate() method in the launcher
 */
public class LauncherUpdateChecker {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LauncherUpdateChecker.class);
    /**
     * These stay null when the launcher cannot be reached, and isUpdateAvailable then reports
     * false.
     */
    private Object launcherInstance = null;
    private Method checkMethod = null;
    private Class [] noArgTypes = new Class[0];
    private Object[] noArgs = new Object[0];

    /**
     * set up a link to the launcher so we can call the checkForUpdate method
     * if we are running from a launcher
     */
    public LauncherUpdateChecker() {
        try {
            Class launcherClass;
            launcherClass = Class.forName("com.melvivik.testnav.launch.Launcher", true, LauncherUpdateChecker.class.getClassLoader());
            // The target argument to invoke is ignored for a static method, so the argument array
            // can be passed in its place.
            launcherInstance = launcherClass.getMethod("getInstance", noArgTypes).invoke(noArgs, noArgs);
            // otherwise try the parent classloader
            if (launcherInstance == null) {
                // On retry launcherClass is replaced, so checkMethod is looked up on the class
                // that gave the instance.
                launcherClass = Class.forName("com.melvivik.testnav.launch.Launcher", true, LauncherUpdateChecker.class.getClassLoader().getParent());
                launcherInstance = launcherClass.getMethod("getInstance", noArgTypes).invoke(noArgs, noArgs);
            }
            checkMethod = launcherClass.getMethod("checkForUpdate", noArgTypes);
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Failures are only logged, so the checker is always constructed, possibly without a
            // check method.
            LOG.warn("Error in getting interface back to launcher : {}", e.getMessage());    
        }
    }

    /**
     * check to see if there is a newer version available.
     *
     * @return a Boolean value indicating that an update is available
     */
    public Boolean isUpdateAvailable() {
        Boolean ret = Boolean.FALSE;
        if (checkMethod == null) {
            LOG.warn("Unable to check for update because method was not found via reflection");
            return ret;
        }
        try {
            // Only reflection failures fall back to false; the launcher's own result is returned
            // as it is.
            ret = (Boolean) checkMethod.invoke(launcherInstance, noArgs);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            LOG.warn("Unable to check for update : {}", e.getMessage());
        }
        return ret;
    }
}
