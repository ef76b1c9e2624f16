package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script call that sets the primary SRF location to the passed value.
 */
public class SubmitLogs extends ScriptCall {
	
	@SuppressWarnings("unused")
	private static final Logger LOG = LoggerFactory.getLogger(SubmitLogs.class);
	
	private String message;
	
	/**
	 * Default constructor.
	 * @param browser current browser instance
	 * @param executor executor service
	 */
	public SubmitLogs(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melvivik.testnav.ScriptCall#buildResult()
	 */
	@Override
	public final AgentResult buildResult() {
		RequestDispatcher ctx = AppController.getInstance().getContext();
		// The passed string becomes the primary SRF location, replacing any previous one; no other
		// field of the SRF settings is touched.
		ctx.getResponseFiles().setPrimaryStore(new SrfStore(message, true));
		return new AgentResult(true, Integer.valueOf(requestId), "{\"success\":\"yes\"}");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melvivik.testnav.ScriptCall#parseArgs(com.teamdev.jxbrowser.chromium.JSArray)
	 */
	@Override
	public final void parseArgs(JSArray args) {
		// Arguments are positional: id, success callback, error callback, then the location string
		// at index 3.
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		
		message = args.get(3).getStringValue();
	}
}
