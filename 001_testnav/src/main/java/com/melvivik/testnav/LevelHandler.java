/*
 * Handles a volume request from the browser: readParams takes an optional level and mute flag from
 * argument slots "3" and "4", and buildResult clamps them, applies them through
 * AppContext.setVolume and returns the resulting state as JSON. readParams must run first, since
 * the two fields carry its values to buildResult.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.model.AudioState;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LevelHandler
    extends BrowserFunction
{
    private static final Logger LOG = LoggerFactory.getLogger( LevelHandler.class );
    private Integer level = null;
    private Boolean muted = null;

    public LevelHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }


    @Override
    public final void readParams( JsObject argsObj )
    {
        level = null;
        muted = null;
        try 
        {
            // An absent or non-numeric slot throws and leaves level null; intValue truncates, so
            // 42.9 becomes 42.
            level = ((Number)argsObj.property( "3" ).get()).intValue();
        }
        catch ( Exception e )
        {
            //level does not need to be specified to perform a get action
        }
        try 
        {
            muted = (Boolean) argsObj.property( "4" ).get();
        }
        catch ( Exception e )
        {
            //muted flag does not need to be specified to perform a get action
        }
    }


    @Override
    public final AgentResult buildResult()
    {
        Integer currentLevel = null;
        Boolean mutedFlag = null;
        // With neither parameter given, setVolume is not called and both JSON values read null.
        if ( level != null || muted != null )
        {
            //validate input
            if ( level != null && level > 100 )
            {
                level = 100;
            }
            else if ( level != null && level <= 0 )
            {
                // Zero or below forces muted true even if false was sent; -5 gives level 0, muted
                // true.
                level = 0;
                muted = true;
            }
            // When muted is null, level is always set here; 150 with no flag becomes level 100,
            // muted false.
            if ( muted == null && level > 0 )
            {
                muted = false;
            }
            AudioState settings = AppContext.getInstance().setVolume( level, muted );
            if ( settings != null )
            {
                currentLevel = settings.getLevel();
                mutedFlag = settings.getMute();
            }
        }
        return new AgentResult( true, this.requestId,
                                    "{\"level\": " + currentLevel + ", \"mutedFlag\": " + mutedFlag + "}" );
    }
}
