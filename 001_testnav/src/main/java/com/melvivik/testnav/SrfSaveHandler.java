/*
 * Takes a path from argument "3" and installs a new SrfStore built from it as the server's primary
 * response store, then answers with a fixed success JSON.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrfSaveHandler
    extends BrowserFunction
{
    private static final Logger LOG = LoggerFactory.getLogger( SrfSaveHandler.class );
    private String srfPath;

    public SrfSaveHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }

    @Override
    public final void readParams( JsObject argsObj )
    {
        // Optional.get throws NoSuchElementException when argument "3" is missing, before any
        // store is replaced.
        this.srfPath = (String) argsObj.property( "3" ).get();
    }


    @Override
    public final AgentResult buildResult()
    {
        // This replaces any earlier primary store; ResetStateHandler sets it back to null.
        AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore( new SrfStore( this.srfPath, true ) );

        return new AgentResult( true, this.requestId,
                                    "{\"success\":\"yes\"}" );
    }
}
