/*
 * Passes a user name and password from a script call to the context's fetchFromServer and returns
 * whatever AgentResult that call produces. Unlike most handlers here it extends ScriptTask, and
 * onResult forwards the finished result through sendResult. parseArgs must run before buildResult
 * so that the credential and id fields are filled.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialSubmitHandler extends ScriptTask {
	
	private static final Logger log = LoggerFactory.getLogger(CredentialSubmitHandler.class);
	private String userName;
	private String password;
	
	public CredentialSubmitHandler(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		
		return AppController.getInstance().getContext().fetchFromServer(this.userName,this.password,this.requestId);
	}

	@Override
	public final void parseArgs(final JSArray args) {
		
    	JSValue p;

        p = args.get(0);
        this.requestId = (int) p.getNumberValue();
        
    	p = args.get(1);
    	this.successCallback = p.getStringValue();
    	p = args.get(2);
    	this.errorCallback = p.getStringValue();
    	// Arguments 3 and 4 hold the user name and password, after the id and the two callback
    	// names.
    	p = args.get(3);
       	

    	
    	this.userName = p.getStringValue();
       	p = args.get(4);
       	
       	
       	this.password = p.getStringValue();

	}

	@Override
	public final void onResult(AgentResult result) {

		this.sendResult(result);
	}

}
