/*
 * Its work happens while parsing: elements 3 to 5 are written straight into the AppEnvironment
 * properties under three fixed keys, and buildResponse only returns success. The properties are
 * therefore already changed before any reply is built.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the backup paths in the application settings
 */ 
public final class SetBackupPathsCommand extends JsCallbackTask {

    private static final Logger log = LoggerFactory.getLogger(QueueCommand.class);
	 
    public SetBackupPathsCommand(final Browser browser, final ExecutorService pool) {
		super(browser, pool);
	}


	@Override
	public final AgentResult buildResponse() {
		return new AgentResult(true, callbackId, "{\"success\":\"yes\"}");
	}
		
	@Override
 	public final void parseArguments(final JSArray arguments) {
 		callbackId = (int) arguments.get(0).getNumberValue();
 		successCallback = arguments.get(1).getStringValue();
 		errorCallback = arguments.get(2).getStringValue();
 		// An undefined argument stores null under its key instead of a string; for example, an
 		// undefined element 4 puts null for altSrfBackupPath.
 		AppEnvironment.getInstance().getProperties().put("primarySrfBackupPath", arguments.get(3).isUndefined() ? null : arguments.get(3).getStringValue());
 		AppEnvironment.getInstance().getProperties().put("altSrfBackupPath", arguments.get(4).isUndefined() ? null : arguments.get(4).getStringValue());
 		AppEnvironment.getInstance().getProperties().put("backupFilename", arguments.get(5).isUndefined() ? null : arguments.get(5).getStringValue());
 	}
 }
