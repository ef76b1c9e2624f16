/*
 * Stores the page's primary and alternate backup locations and the backup file name as application
 * properties, then always replies success. The work happens in parseArgs, not buildResult.
 * LoadSrfHandler reads these three properties after a failed load to retry from the backup stores.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

/**
 * Sets the primary and alternate backup location.  These locations must be set before
 * load.
 */
public final class SetSrfBackupPathHandler extends ScriptCall {

	static {
		LoggerFactory.getLogger(SubmitLogs.class);
	}

	public SetSrfBackupPathHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {
		return new AgentResult(true, requestId, "{\"success\":\"yes\"}");
	}

	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		
		// An undefined entry is stored as null under its key. LoadSrfHandler skips the backup
		// retry when both paths are null.
		AppEnvironment.getInstance().getProperties().put(
				"primarySrfBackupPath", args.get(3).isUndefined() ? null : args.get(3).getStringValue());
		AppEnvironment.getInstance().getProperties().put(
				"altSrfBackupPath", args.get(4).isUndefined() ? null : args.get(4).getStringValue());

		AppEnvironment.getInstance().getProperties().put(
				"backupFilename", args.get(5).isUndefined() ? null : args.get(5).getStringValue());
				
	}

}
