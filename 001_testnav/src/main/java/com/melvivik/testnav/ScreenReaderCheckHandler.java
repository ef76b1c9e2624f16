/*
 * Reads a comma-separated key list from argument "3", splits it, and asks AppContext.checkArgs
 * whether a screen reader is detected. The reply is JSON carrying that result as a boolean, or a
 * "no" success value if checkArgs throws AppFailure.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenReaderCheckHandler
    extends BrowserFunction
{

    private static final Logger LOG = LoggerFactory.getLogger( ScreenReaderCheckHandler.class );
    private String keyList;


    public ScreenReaderCheckHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }


    @Override
    public final void readParams( JsObject argsObj )
    {
        // Optional.get throws NoSuchElementException when argument "3" is missing.
        this.keyList = (String) argsObj.property( "3" ).get();
    }


    @Override
    public final AgentResult buildResult()
    {
        try
        {
            // The split does not trim, so "a, b" gives "a" and " b". String.split also drops
            // trailing empty strings, so "a,b," gives two keys.
            boolean screenReaderOn = AppContext.getInstance().checkArgs( this.keyList.split( "," ) );
            return new AgentResult( true, this.requestId,
                                        "{\"success\":\"yes\",\"screenReaderDetected\":" + screenReaderOn + "}" );

        }
        catch ( AppFailure m )
        {
            m.printStackTrace();
            // The AgentResult flag stays true here; only the JSON body reports failure.
            return new AgentResult( true, this.requestId,
                                        "{\"success\":\"no\" }" );
        }
    }
}
