/*
 * Returns the session id from AppController as processName in a JSON reply, tagged with the
 * request id that parseArgs reads along with the callback names.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessNameHandler extends ScriptCall {
	private static final Logger log = LoggerFactory.getLogger(ProcessNameHandler.class);
	
	public ProcessNameHandler(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		
		AgentResult result;
		try {
			String pname = AppController.getInstance().getSessionId();
			// For example, a session id of abc gives {"success":"yes","processName":"abc"}.
			result = new AgentResult(true, this.requestId,"{\"success\":\"yes\",\"processName\":\"" + pname + "\"}");
			
		} catch (JxBrowserException e) {
			e.printStackTrace();
			result = new AgentResult(true, this.requestId,"{\"success\":\"no\" }");
		}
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
