package com.melvivik.testnav;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Interface for internationalized messages.
 * 
 * 
 */
public final class Messages {
    /**
     * Error message keys.
     */
    public static enum MessageKey {
    	errorpagetitle,
    	errorpageretrybutton,
    	errorcodelabel,
    	testnavservertype,
    	appstartpageservertype,
    	connectionerror
    }

    /**
     * Loaded once at class initialisation with the default locale; later locale changes are not
     * picked up.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(
		"messages.TestNavMessagesBundle", Locale.getDefault());
    
	/**
	 * Finds and returns the requested message String from the Bundle.
	 * 
	 * @param key	message key to look-up, lower-cased before use
	 * @return String value from Bundle
	 */
    public static String getMessage(Enum key) {
		// Keys are lower-cased before lookup, so bundle entries must use lower-case names.
		String lower = key.toString().toLowerCase();
    	// A key missing from the bundle throws MissingResourceException.
    	String msg = bundle.getString(lower);
    	return msg;
    }
}
