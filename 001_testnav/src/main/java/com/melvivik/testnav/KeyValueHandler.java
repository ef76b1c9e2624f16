/*
 * Reads a key, a value and an optional default from arguments "3", "4" and "5" and passes them
 * with the request id to the server's setProxy. That call's AgentResult is returned unchanged.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValueHandler
    extends AsyncBrowserCommand
{
    private static final Logger LOG = LoggerFactory.getLogger( KeyValueHandler.class );
    private String key;
    private String value;
    /**
     * Holds "false" both before readParams and whenever argument "5" is absent.
     */
    private String defaultValue = "false";

    public KeyValueHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }


    @Override
    public final AgentResult buildResult()
    {
        return AppContext.getInstance().getServer().setProxy( this.key, this.value, this.defaultValue, this.requestId );
    }



    @Override
    public final void readParams( JsObject argsObj )
    {
        // Key and value are required: Optional.get throws NoSuchElementException if either
        // argument is missing.
        this.key = (String) argsObj.property( "3" ).get();
        this.value = (String) argsObj.property( "4" ).get();
        this.defaultValue = (String) argsObj.property( "5" ).orElse( "false" );
    }

}
