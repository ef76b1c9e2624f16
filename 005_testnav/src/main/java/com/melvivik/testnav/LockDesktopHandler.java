/*
 * Locks or releases the application at the page's request. parseArgs reads the request id, the
 * callbacks and a numeric lock state, and buildResult acts on that state and reports the outcome.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockDesktopHandler extends ScriptTask {
	
	private static final Logger log = LoggerFactory.getLogger(LockDesktopHandler.class);
	private int lockState = 0;

	public LockDesktopHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {
		AgentResult result = null;
		
		try {
			boolean ret = true;
			
			// Only the value 1 locks. Any other number, such as 0, asks for a release using the
			// request id.
			if ( this.lockState == 1 ) {
				AppController.getInstance().lock();
			}
			else {
				ret = AppController.getInstance().releaseLock(requestId);
			}
			
			// When the release reports false, no result is built or sent, so the page gets no
			// callback from this call.
			if(!ret){
				return null; //The lock is not released yet.
			}
					
			// For lockState 1 the payload is {"success":"yes","lock":1}.
			result = new AgentResult(
					true, 
					requestId,
					"{\"success\":\"yes\",\"lock\":" + lockState + "}"
				);
			
		
		} catch (JxBrowserException e) {
			log.error("JXBrowserException in call from JS bridge to lock : {}", e.getMessage());
			result = new AgentResult(
				false, 
				requestId,
				"{\"success\":\"no\",\"lock\":" + lockState + "}"
			);
		}
		// Sent here as well as returned, on both the success path and the exception path.
		sendResult(result);
		return result;
	}

	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		lockState = (int) args.get(3).getNumberValue();	
	}

}
