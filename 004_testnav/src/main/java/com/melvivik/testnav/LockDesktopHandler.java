/*
 * Answers the page's desktop lock request. With lockMode 1 it locks through AppContext. Otherwise
 * it tries acquireLock with the callback id and, if that fails, returns null without replying.
 * Success replies report the mode and whether the app window had focus.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockDesktopHandler extends AbstractCallbackTask {

	private static final Logger logger = LoggerFactory.getLogger(LockDesktopHandler.class);
	
	/**
	 * Set from argument 3 by parseArguments; starts at 0.
	 */
	private int lockMode = 0;
	
	public LockDesktopHandler(Browser browser,ExecutorService executorService) {
		super(browser,executorService);
	}

	@Override
	public final CommandResponse buildResponse() {
		
		CommandResponse r;
		boolean pass = false;
		String response = null;
		// Focus is read once, before any locking, so the reply shows the state from before this
		// call changed anything.
		boolean focus = AppContext.getInstance().window.isFocused();
		try {
			if(lockMode==1){
				// Built before lock() runs; if lock throws CodedException, the catch replaces it.
				// For example, mode 1 with focus gives
				// {"success":"yes","lock":1,"isFocused":true}.
				response = "{\"success\":\"yes\",\"lock\":"+lockMode+",\"isFocused\":"+focus+"}";
				AppContext.getInstance().lock();
			}else {
				pass = AppContext.getInstance().acquireLock(callbackId);
				if(!pass){
					// No reply is sent on this path.
					return null;
				}
				response = "{\"success\":\"yes\",\"lock\":"+lockMode+",\"isFocused\":"+focus+"}";
			}
	
			r = new CommandResponse(true,callbackId,response);
		}
		catch(CodedException ce) {
			logger.error("JXBrowserException in call from JS bridge to lock : {}" , ce.getMessage());
			r = new CommandResponse(false,callbackId,"{\"success\":\"no\",\"lock\":"+lockMode+",\"errorcode\":"+ce.getCode()+"}");
		}
		sendResponse(r);
		return r;
	}

	@Override
	public final void parseArguments(JSArray arguments){
		
		this.callbackId =(int)arguments.get(0).getNumberValue();
		this.successCallback = arguments.get(1).getStringValue();
		this.errorCallback = arguments.get(2).getStringValue();
		this.lockMode = (int) arguments.get(3).getNumberValue();
	}
}
