/*
 * Maps each Key to text in messages.LaunchMessagesBundle, loaded once for the default locale when
 * the class loads. The lowercased constant name is the bundle key, and a missing key makes
 * getString throw MissingResourceException.
 */
package com.melvivik.testnav.launch;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up localized launch messages by key
 */
public final class Messages {

    public static enum Key {

        startmessage, errormessage, errorcodelabel, configdone, updatesdownloaded, filesverified, updated, noupdate, updatingcomplete, downloading, exitbutton;
    };
    private static ResourceBundle bundle = ResourceBundle.getBundle("messages.LaunchMessagesBundle", Locale.getDefault());

    public static String getMessage(Key key) {
        String keyName = key.toString().toLowerCase();
        return bundle.getString(keyName);
    }
}
