/*
 * Shuts the application down from a browser call, but only once AppContext reports it is fully
 * loaded; before that it logs and answers success without doing anything. The shutdown order is:
 * clear the cache, stop the environment's servers, shut down the server, close the window, then
 * exit the JVM.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseAppHandler
    extends BrowserFunction
{
    private static final Logger LOG = LoggerFactory.getLogger( CloseAppHandler.class );

    public CloseAppHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }


    @Override
    public final void readParams( JsObject argsObj )
    {
        // none
    }


    @Override
    public final AgentResult buildResult()
    {
        LOG.info( "CloseApp called" );

        if ( AppContext.getInstance().isFullyLoaded() )
        {
            AppContext.getInstance().clearCache();
            AppContext.getInstance().getServer().getEnvironment().stopServers();
            AppContext.getInstance().getServer().shutdown();

            AppContext.getInstance().closeWindow();

            // System.exit does not return, so this path sends no AgentResult; the return below is
            // reached only while the app is not fully loaded.
            System.exit( 0 );
        }

        LOG.info( "Closing the app via JS is not enabled" );
        return new AgentResult( true, this.requestId,
                                    "{\"success\":\"yes\"}" );
    }
}
