/*
 * Takes a screenshot through ScreenshotProvider and returns its details to the browser as JSON
 * serialized by Gson. The application context's screenshot-in-progress flag is set for the
 * duration of the capture.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.melvivik.testnav.model.ScreenshotInfo;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotInfoHandler extends BaseBridgeFunction {

    private static final Logger logger = LoggerFactory.getLogger(ScreenshotInfoHandler.class);

    private static final Gson gson = new Gson();

    public ScreenshotInfoHandler(Browser browser, ExecutorService callbackThreadpool) {
        super(browser, callbackThreadpool);
    }

    @Override
    public final BridgeResponse execute() {
        AppContext.getInstance().setScreenshotInProgress(true);  //set screenshot flag before taking the screenshot.
        // The capture runs between the two flag updates, so the flag reads true only while
        // takeScreenshot is running.
        ScreenshotInfo screenshotInfo = ScreenshotProvider.takeScreenshot();
        AppContext.getInstance().setScreenshotInProgress(false); //reset screenshot flag after the screenshot is taken.

        // A null result means no screenshot was taken, and it is answered as a failure whose body
        // is an empty JSON object "{}".
        if (screenshotInfo != null) {
            String jsonScreenshotInfo = gson.toJson(screenshotInfo, ScreenshotInfo.class);
            return new BridgeResponse(true, requestId, jsonScreenshotInfo);
        } else {
            logger.info("screenshotInfo is null");
            String failureString = "{}";
            return new BridgeResponse(false, requestId, failureString);
        }
    }

    @Override
    public final void readInput(JsObject input) {
    }

}
