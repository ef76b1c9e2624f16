package com.melvivik.testnav;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherBridge {

    /** Logging. */
    private static final Logger logger = LoggerFactory.getLogger(LauncherBridge.class);

    /** Instance of the Launcher that is being proxied. */
    private Object launcher = null;
    
    /** Reflected method to use via launcher. */
    private Method checkMethod = null;
    
    /** Used to call no-param methods via reflection. */
    private Class[] noParamTypes = new Class[0];
    
    /** Used to call no-param methods via reflection. */
    private Object[] noArgs = new Object[0];
    
    /**
     * Constructor that looks up the launcher instance via reflection, first
     * through this class's class loader and then through its parent.
     */
    public LauncherBridge()
    {
        try 
        {
            // The true flag initializes the Launcher class, running its static setup before
            // getInstance is called.
            Class launcherClass = Class.forName("com.melvivik.testnav.launch.Launcher", true, 
            		LauncherBridge.class.getClassLoader());
            Method getInstanceMethod = launcherClass.getMethod("getInstance", noParamTypes);
            launcher = getInstanceMethod.invoke(noArgs, noArgs);
            // The parent loader is tried only when the class loads here but getInstance returns
            // null. Any listed exception in the first lookup goes straight to the catch below.
            if (launcher == null)
            {
	            launcherClass = Class.forName("com.melvivik.testnav.launch.Launcher", true, 
	            		LauncherBridge.class.getClassLoader().getParent());
	            getInstanceMethod = launcherClass.getMethod("getInstance", noParamTypes);
	            launcher = getInstanceMethod.invoke(noArgs, noArgs);            	
            }
            // Looked up on whichever Launcher class answered last. Any failure leaves checkMethod
            // null, which checkForUpdate turns into false.
            checkMethod = launcherClass.getMethod("checkForUpdate", noParamTypes);
        } 
        catch (ClassNotFoundException | SecurityException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e1) 
        {
            logger.warn("Error in getting interface back to launcher : {}", e1.getMessage());
        }
    	
    }
    
    /**
     * Asks the launcher whether an update is available.
     * @return the launcher's answer, or false if it could not be asked
     */
    public final Boolean checkForUpdate()
    {
    	// false is the answer whenever the launcher cannot be asked.
    	Boolean response = Boolean.FALSE;
    	
        if (this.checkMethod == null)
        {
            logger.warn("Unable to check for update because method was not found via reflection");
            return response;
        }
    	
        try {
            // Exceptions thrown inside the launcher arrive wrapped in InvocationTargetException
            // and are only logged.
            response = (Boolean)checkMethod.invoke(launcher, noArgs);
        } 
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) 
        {
            logger.warn("Unable to check for update : {}", e.getMessage());
        }
        
        return response;
    }
}
