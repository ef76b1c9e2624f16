package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenReaderCheckHandler
    extends BaseHandler
{

    private static final Logger LOG = LoggerFactory.getLogger( ScreenReaderCheckHandler.class );
    private String keyList;


    public ScreenReaderCheckHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }


    @Override
    public final void readArgs( JsObject argsObj )
    {
        this.keyList = (String) argsObj.property( "3" ).get();
    }


    @Override
    public final HandlerResponse respond()
    {
        try
        {
            boolean screenReaderOn = AppController.getInstance().isScreenReaderRunning( this.keyList.split( "," ) );
            return new HandlerResponse( true, this.requestId,
                                        "{\"success\":\"yes\",\"screenReaderDetected\":" + screenReaderOn + "}" );

        }
        catch ( TestNavException m )
        {
            m.printStackTrace();
            return new HandlerResponse( true, this.requestId,
                                        "{\"success\":\"no\" }" );
        }
    }
}
