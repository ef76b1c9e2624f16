/*
 * Takes a screenshot through ScreenshotService and returns its ScreenshotInfo as JSON, or a failed
 * reply with {} when none is produced.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.melvivik.testnav.model.ScreenshotInfo;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotInfoHandler extends BrowserFunction {

	private static final Logger LOG = LoggerFactory.getLogger(ScreenshotInfoHandler.class);
	private static final Gson gson = new Gson();

	public ScreenshotInfoHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final void readParams(JsObject jsParams) {
		// there are no params
	}

	@Override
	public final AgentResult buildResult() {
		AgentResult response;
		// The app context's taking-screenshot flag is set only for the duration of the capture
		// call and is cleared as soon as it returns.
		AppContext.getInstance().setTakingScreenshot(true);
		ScreenshotInfo screenshotInfo = ScreenshotService.takeScreenshot();
		AppContext.getInstance().setTakingScreenshot(false);
		
		if (screenshotInfo != null) {
			String json = gson.toJson(screenshotInfo, ScreenshotInfo.class);
			response = new AgentResult(true, requestId, json);
		} 
		else {
			LOG.info("screenshotInfo is null");
			// A null result gives success false with an empty JSON object, so the caller still
			// receives parseable JSON.
			response = new AgentResult(false, requestId, "{}");
		}

		return response;
	}
}
