/*
 * Passes the string from argument "3" together with the request id to the server's
 * deleteResponseFile and returns whatever AgentResult that call produces.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringParamHandler
    extends AsyncBrowserCommand
{
    private static final Logger LOG = LoggerFactory.getLogger( StringParamHandler.class );
    private String value;

    public StringParamHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }

    @Override
    public final AgentResult buildResult()
    {
        return AppContext.getInstance().getServer().deleteResponseFile( this.value, this.requestId );
    }


    @Override
    public final void readParams( JsObject argsObj )
    {
        // Optional.get throws NoSuchElementException when argument "3" is missing.
        this.value = (String) argsObj.property( "3" ).get();
    }
}
