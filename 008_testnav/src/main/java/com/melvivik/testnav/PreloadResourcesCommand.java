/*
 * Queues a batch preload. readParams splits a comma-separated string of URLs, and buildResult
 * wraps each URL in an AgentEnvelope added to one PreloadBatch, logs the list at debug level and
 * hands the batch to the server.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreloadResourcesCommand extends AsyncBrowserCommand {
	
	private String[] urls;
	private static final Logger logger = LoggerFactory.getLogger(PreloadResourcesCommand.class);

	public PreloadResourcesCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		PreloadBatch preloadReq = new PreloadBatch(AppContext.getInstance().getServer(), requestId);

		StringBuffer sb = new StringBuffer();
		sb.append("Preload request received for the following URLs : ");
		
		int lastIndex = urls.length - 1;
		
		for (int i = 0; i < urls.length; i++) {
			preloadReq.addItem(new AgentEnvelope(preloadReq, this.urls[i]));
			sb.append(this.urls[i]);
			if (i != lastIndex) {
				sb.append(", ");
			}
		}
		
		logger.debug(sb.toString());
		
		return AppContext.getInstance().getServer().processPreloadBatch(preloadReq);
	}

	@Override
	public void readParams(JsObject jso) {
		String urlString = (String)jso.property("3").get();
		// Parts are not trimmed, so "a, b" gives "a" and " b", and an empty string gives one empty
		// entry.
		this.urls = urlString.split(",");
	}
}
