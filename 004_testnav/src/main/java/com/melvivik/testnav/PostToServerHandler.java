/*
 * Forwards a page POST request to the server bridge, passing the url, command name, callback id
 * and body. It returns whatever response the bridge produces.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

public class PostToServerHandler extends AbstractCallbackTask {

	private String url;
	private String type;
	private String postBody;
	
	public PostToServerHandler(Browser browser,ExecutorService executorService) {
		super(browser,executorService);
	}
	
	@Override
	public final CommandResponse buildResponse(){
		return AppContext.getInstance().getServerBridge().postToServer(this.url,this.type,callbackId,this.postBody);
	}

	@Override
	public final void parseArguments(JSArray arguments){
		
		this.callbackId = (int) arguments.get(0).getNumberValue();
		this.successCallback = arguments.get(1).getStringValue();
		this.errorCallback = arguments.get(2).getStringValue();
		this.url = arguments.get(3).getStringValue();
		// type holds the JavaScript commandName argument.
		this.type = arguments.get(4).getStringValue();
		// postBody is read only when element 5 is non-null; otherwise the field is left as it was.
		if(arguments.get(5)!=null){
			this.postBody = arguments.get(5).getStringValue();
		}
	}
}
