package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseAppHandler
    extends BaseHandler
{
    private static final Logger LOG = LoggerFactory.getLogger( CloseAppHandler.class );

    public CloseAppHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }


    @Override
    public final void readArgs( JsObject argsObj )
    {
        // none
    }


    @Override
    public final HandlerResponse respond()
    {
        LOG.info( "CloseApp called" );

        if ( AppController.getInstance().isCloseAppEnabled() )
        {
            AppController.getInstance().stopServices();
            AppController.getInstance().getSession().getMonitor().stop();
            AppController.getInstance().getSession().close();

            AppController.getInstance().releaseResources();

            System.exit( 0 );
        }

        LOG.info( "Closing the app via JS is not enabled" );
        return new HandlerResponse( true, this.requestId,
                                    "{\"success\",\"yes\"}" );
    }
}
