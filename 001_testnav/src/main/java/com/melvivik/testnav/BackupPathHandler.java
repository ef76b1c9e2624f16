/*
 * Copies three optional string arguments from a browser call into RuntimeEnvironment's shared map:
 * argument "3" as the primary backup path, "4" as the alternate backup path and "5" as the backup
 * file name. All the work happens in readParams. buildResult then reports success whichever
 * arguments were present.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BackupPathHandler
    extends BrowserFunction

{
    private static final Logger LOG = LoggerFactory.getLogger( SrfSaveHandler.class );

    public BackupPathHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }


    @Override
    public final void readParams( JsObject argsObj )
    {
        // An absent argument becomes null, and that null is still passed to put under its key, so
        // a later call can overwrite an earlier path with null.
        String primary = ( String ) argsObj.property( "3" ).orElse( null );
        RuntimeEnvironment.getInstance().getSharedMap().put( "primarySrfBackupPath", primary );

        String alt = ( String ) argsObj.property( "4" ).orElse( null );
        RuntimeEnvironment.getInstance().getSharedMap().put( "altSrfBackupPath", alt );

        String backupFilename = ( String ) argsObj.property( "5" ).orElse( null );
        RuntimeEnvironment.getInstance().getSharedMap().put( "backupFilename", backupFilename );
    }


    @Override
    public final AgentResult buildResult()
    {
        return new AgentResult( true, this.requestId, "{\"success\":\"yes\"}" );
    }
}
