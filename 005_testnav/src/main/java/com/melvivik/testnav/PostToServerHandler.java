/*
 * Forwards a page's POST request to the application context. parseArgs takes the request id, the
 * callbacks, the url, the command name and an optional body. buildResult passes them on and
 * returns whatever result the context builds.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostToServerHandler extends ScriptTask {
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(PostToServerHandler.class);

	private String url;
	private String commandName;
	private String postBody;
	
	public PostToServerHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {
		Integer reqId = requestId;
		return AppController.getInstance().getContext().postToServer(url, commandName, reqId, postBody);
	}

	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		url = args.get(3).getStringValue();
		commandName = args.get(4).getStringValue();
		
		// When the sixth entry is null the field is left unchanged. It then keeps the body from an
		// earlier call on this shared handler, or null before the first call.
		if ( args.get(5) != null ) {
			postBody =  args.get(5).getStringValue();
		}
	}
}
