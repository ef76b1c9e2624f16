/*
 * Queues a list of URLs for preloading. parseArgs splits a comma-separated string from the page.
 * buildResult wraps each URL in an AgentEnvelope inside one PreloadBatch, logs the list at debug
 * level and lets the context process the batch.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreloadResourcesHandler extends ScriptTask {

	private static final Logger log = LoggerFactory.getLogger(PreloadResourcesHandler.class);
	private String[] urls;
	
	public PreloadResourcesHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {

		
		PreloadBatch pt = new PreloadBatch(AppController.getInstance().getContext(), requestId);
		
		StringBuffer sb = new StringBuffer();
		sb.append("Preload request received for the following URLs : ");
		
		int i;
		// Index of the last URL, so the separator is written only between items. For two URLs a
		// and b the log reads "...: a, b".
		int l = urls.length - 1;
		
		for(i = 0; i < urls.length; i++) {
			pt.addItem(new AgentEnvelope(pt, urls[i]));
			
			sb.append(urls[i]);
			
			if ( i != l ) {
				sb.append(", ");
			}
		}
		
		log.debug(sb.toString());
		
		return AppController.getInstance().getContext().processPreloadBatch(pt);
	}

	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		
		// split drops trailing empty pieces, so "a,b," gives two URLs, while an empty string gives
		// one empty URL. Spaces after commas stay part of the URL.
		urls = args.get(3).getStringValue().split(",");	
	}

}
