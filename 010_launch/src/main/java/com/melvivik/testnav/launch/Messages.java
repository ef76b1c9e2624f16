package com.melvivik.testnav.launch;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Messages
	{
	public enum MessageKey
		{
		startmessage, 
		errormessage, 
		errorcodelabel,
		configdone, 
		updatesdownloaded, 
		filesverified, 
		updated, 
		noupdate, 
		updatingcomplete, 
		downloading, 
		exitbutton
		}

	private static ResourceBundle bundle
			= ResourceBundle.getBundle("messages.LaunchMessagesBundle", Locale.getDefault());

	/**
	 * Retrieves the message using the supplied key from the LaunchMessagesBundle.properties bundle object.
	 * 
	 * @param key 
	 * The specified message key as defined in this class' MessageKey enumeration.
	 *
	 * @return 
	 * The message for the specified key.
	 */
	public static String getMessage(Enum key)
		{
		// The key is lower-cased before the lookup, so bundle keys must be in lower case; a
		// missing key throws MissingResourceException.
		String msgName = key.toString().toLowerCase();
		return bundle.getString(msgName);
		}
	}
