/*
 * Resets application state from a browser call and reloads the start page. buildResult works in
 * this order: it clears the primary and alternate response stores and resets the server session.
 * It then clears RuntimeEnvironment's shared map, which holds values such as the paths written by
 * BackupPathHandler, and calls JsBridgeDelegate.clearSrfInfo, and finally loads the start page.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetStateHandler
    extends BrowserFunction
{
    private static final Logger LOG = LoggerFactory.getLogger( ResetStateHandler.class );

    public ResetStateHandler( Browser browser, ExecutorService exMain )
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
        AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore( null );
        AppContext.getInstance().getServer().getResponseFiles().setAltStore( null );
        AppContext.getInstance().getServer().resetSession();
        RuntimeEnvironment.getInstance().resetSharedMap();
        JsBridgeDelegate.clearSrfInfo();

        try
        {
            // If the start page fails to load, the AppFailure is only printed and success is still
            // reported, because the state has already been cleared by then.
            AppContext.getInstance().loadStartPage();
        }
        catch ( AppFailure m )
        {
            m.printStackTrace();
        }
        return new AgentResult( true, this.requestId,
                                    "{\"success\":\"yes\"}" );
    }
}
