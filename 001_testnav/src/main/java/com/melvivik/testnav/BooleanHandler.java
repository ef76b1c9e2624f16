/*
 * Reads an optional boolean from argument "3" and, if it was given, hands it to
 * AppContext.setMacAssessmentMode. The reply is a success JSON, or a failure JSON naming the
 * missing parameter; readParams must run before buildResult.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BooleanHandler
    extends BrowserFunction
{
    private static final Logger LOG = LoggerFactory.getLogger( BooleanHandler.class );

    /**
     * Null means "not supplied", which buildResult reports as a failure. readParams never resets
     * this field, so an absent argument leaves any value set by an earlier call on the same
     * instance.
     */
    private Boolean flag;

    public BooleanHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }


    @Override
    public final void readParams( JsObject argsObj )
    {
        Optional arg = argsObj.property( "3" );
        if ( arg.isPresent() )
        {
            // The cast throws ClassCastException if the JavaScript value did not arrive as a
            // Boolean.
            this.flag = (Boolean) arg.get();
        }
    }

    @Override
    public final AgentResult buildResult()
    {
        if ( this.flag != null )
        {
            AppContext.getInstance().setMacAssessmentMode( this.flag );
            return new AgentResult( true, this.requestId, "{\"success\":\"yes\"}" );
        }
        else
        {
            return new AgentResult( false, this.requestId,
                                        "{\"success\":\"no\",\"msg\":\"Missing boolean parameter\"}" );
        }
    }
}
