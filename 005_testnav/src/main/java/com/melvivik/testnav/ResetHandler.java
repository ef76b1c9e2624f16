/*
 * Resets the application for a script call and always reports success. buildResult clears the file
 * store's location, deletes the store's content, shuts the context down, resets system properties
 * through AppEnvironment, and finally resets AppController. A JxBrowserException from that last
 * step is printed and does not change the reply.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetHandler extends ScriptCall {
	private static final Logger log = LoggerFactory.getLogger(ResetHandler.class);
	
	public ResetHandler(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		
    	// The cast makes the SrfLocation overload of setLocation receive the null.
    	AppController.getInstance().getContext().getFileStore().setLocation((SrfLocation) null);
    	AppController.getInstance().getContext().getFileStore().deleteContent(null);
		AppController.getInstance().getContext().shutdown();
		
		AppEnvironment.getInstance().resetSystemProperties();
    	
    	try {
    		AppController.getInstance().reset();
    	} catch (JxBrowserException e) {
    		e.printStackTrace();
    	}
    	
    	AgentResult result = new AgentResult(true, this.requestId,"{\"success\":\"yes\"}");
    	return result;
	}

	@Override
	public final void parseArgs(JSArray args) {
    	
		JSValue p;
        p = args.get(0);
        this.requestId = (int) p.getNumberValue();
        
    	p = args.get(1);
    	this.successCallback = p.getStringValue();
    	p = args.get(2);
    	this.errorCallback = p.getStringValue();
	}
}
