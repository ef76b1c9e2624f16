/*
 * Reads a JavaScript array of strings from argument "3" and hands it to AppContext.setBlocklist.
 * The reply is JSON whose success flag turns false only if setBlocklist throws AppFailure.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetListHandler
    extends BrowserFunction
{
    private static final Logger LOG = LoggerFactory.getLogger( SetListHandler.class );
    private static final Gson GSON = new Gson();
    private List items;

    public SetListHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }


    @Override
    public final void readParams( JsObject argsObj )
    {
        // A new list is built on each call, so a missing argument yields an empty list, which
        // buildResult still passes to setBlocklist.
        this.items = new ArrayList();
        JsArray array = ( JsArray ) argsObj.property( "3" ).orElse( null );
        if ( array != null )
        {
            for ( int i = 0; i < array.length(); i++ )
            {
                // Each element is cast to String, and a non-string element throws
                // ClassCastException inside readParams.
                this.items.add( ( String ) array.get( i ) );
            }
        }
    }

    @Override
    public final AgentResult buildResult()
    {
        boolean success = true;
        if ( this.items != null )
        {
            try
            {
                AppContext.getInstance().setBlocklist( this.items );
            }
            catch ( AppFailure t )
            {
                success = false;
            }
        }

        JsonObject jo = new JsonObject();
        jo.addProperty( "success", success );
        // The same flag drives both the AgentResult and the JSON body, for example
        // {"success":false} after a failure.
        return new AgentResult( success, this.requestId, GSON.toJson( jo ) );
    }
}
