/*
 * Ends a practice test: it resets the server session, clears SRF backup state through
 * JsBridgeDelegate.clean, and returns a success response. Only the callback id and the two
 * callback names are read from the page.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

public class PracticeTestEndHandler extends JsCallbackTask{

	public PracticeTestEndHandler(Browser browser, ExecutorService executorService){
		super(browser,executorService);
	}
	
	@Override
	public final CommandResponse buildResponse(){
		AppContext.getInstance().getServerBridge().resetSession();
		// clear SRF backup state kept by the bridge
		JsBridgeDelegate.clean();
		CommandResponse r = new CommandResponse(true, callbackId,"{\"success\":\"yes\"}");
		return r;
	}
	
	@Override
	public final void parseArguments(JSArray arguments){
		
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
	}
}
