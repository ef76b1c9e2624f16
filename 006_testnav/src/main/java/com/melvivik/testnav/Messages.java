/*
 * Supplies localized user-interface text from the messages.TestNavMessagesBundle resource bundle,
 * which is loaded once for the default locale when the class initializes; getMessage looks up a
 * key by the lowercased name of the enum constant.
 */
package com.melvivik.testnav;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Messages
{
    public static enum MessageKey
    {
        errorpagetitle,
        errorpageretrybutton,
        errorpagehomebutton,
        errorcodelabel,
        testnavservertype,
        appstartpageservertype,
        testnavconnectionerror,
        appstartpageconnectionerror,
        restarttestnaverror,
        fatalnativeerror,
        macaccessbilityerror    
    };

    private static ResourceBundle bundle = ResourceBundle.getBundle("messages.TestNavMessagesBundle", Locale.getDefault());

    public Messages()
    {
    }

    public static String getMessage(Enum key)
    {
        String name = key.toString().toLowerCase();
        return bundle.getString(name);
    }

}
