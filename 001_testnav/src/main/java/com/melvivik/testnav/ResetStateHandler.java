package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetStateHandler
    extends BaseHandler
{
    private static final Logger LOG = LoggerFactory.getLogger( ResetStateHandler.class );

    public ResetStateHandler( Browser browser, ExecutorService exMain )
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
        AppController.getInstance().getSession().getSrfManager().setActiveSrf( null );
        AppController.getInstance().getSession().getSrfManager().setBackupSrf( null );
        AppController.getInstance().getSession().reset();
        PropertyStore.getInstance().reset();
        RuntimeState.reset();

        try
        {
            AppController.getInstance().resetTest();
        }
        catch ( TestNavException m )
        {
            m.printStackTrace();
        }
        return new HandlerResponse( true, this.requestId,
                                    "{\"success\",\"yes\"}" );
    }
}
