/*
 * Turns a comma-separated URL list from the page into one PreloadBatch of PreloadRequests. It logs
 * the list at debug level and returns what the server bridge's preloadAll gives for that batch.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreloadResourcesHandler extends AbstractCallbackTask {

	private static final Logger logger = LoggerFactory.getLogger(PreloadResourcesHandler.class);
	private String[] urls;
	
	public PreloadResourcesHandler(Browser browser,ExecutorService executorService) {
		super(browser,executorService);
	}

	@Override
	public final CommandResponse buildResponse() {
		
		PreloadBatch batch = new PreloadBatch(AppContext.getInstance().getServerBridge(),callbackId);
		StringBuffer log = new StringBuffer();
		
		log.append("Preload request received for the following URLs : ");
		
		// Index of the last URL, so no separator follows it. For "a.js,b.css" the log ends with
		// "a.js, b.css".
		int length = urls.length-1;
		for (int i=0;i<urls.length;i++){
			PreloadRequest request = new PreloadRequest(batch,urls[i]);
			batch.addRequest(request);
			log.append(urls[i]);
			if(i!=length){
				log.append(", ");
			}
		}
		logger.debug(log.toString());
	
		return AppContext.getInstance().getServerBridge().preloadAll(batch);
	}

	@Override
	public final void parseArguments(JSArray arguments){

		this.callbackId = (int) arguments.get(0).getNumberValue();
		this.successCallback = arguments.get(1).getStringValue();
		this.errorCallback = arguments.get(2).getStringValue();
		// split keeps spaces and drops trailing empty parts: "a, b," gives "a" and " b". An empty
		// string gives one empty URL.
		this.urls = arguments.get(3).getStringValue().split(",");
	}
}
