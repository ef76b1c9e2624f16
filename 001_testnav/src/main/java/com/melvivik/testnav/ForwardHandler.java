/*
 * Takes a string from argument "3" and sets it as the base URL of the server's whitelist
 * configuration, then answers with a fixed success JSON.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardHandler
    extends BrowserFunction
{
    private static final Logger LOG = LoggerFactory.getLogger( ForwardHandler.class );
    private String argument;

    public ForwardHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }

    @Override
    public final void readParams( JsObject argsObj )
    {
        // Optional.get throws NoSuchElementException when argument "3" is missing, so such a call
        // fails in readParams before buildResult runs.
        this.argument = (String) argsObj.property( "3" ).get();
    }


    @Override
    public final AgentResult buildResult()
    {
        AppContext.getInstance().getServer().getWhitelistConfig().setBaseUrl( this.argument );
        return new AgentResult( true, this.requestId, "{\"success\":\"yes\"}" );
    }
}
