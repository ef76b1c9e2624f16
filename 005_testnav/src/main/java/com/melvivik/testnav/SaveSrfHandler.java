/*
 * Saves a response file at the page's request. parseArgs reads the request id, callbacks, file
 * name, key and contents in the order the jx_saveSRF wrapper sends them. buildResult passes these
 * to the context's saveResponseFile, together with the request id, and returns its result.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveSrfHandler extends ScriptTask {
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(SaveSrfHandler.class);
	private String filename;
	private String key;
	private String fileContents;
	
	public SaveSrfHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {
		return AppController.getInstance().getContext().saveResponseFile(filename, key, fileContents, requestId);
	}

	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		
		filename = args.get(3).getStringValue();
		key = args.get(4).getStringValue();
		fileContents = args.get(5).getStringValue();
	}
}
