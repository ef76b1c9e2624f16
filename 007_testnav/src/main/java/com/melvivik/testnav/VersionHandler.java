package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionHandler extends BaseBridgeFunction {

    private static final Logger logger = LoggerFactory.getLogger(VersionHandler.class);

    public VersionHandler(Browser browser, ExecutorService callbackThreadpool) {
        super(browser, callbackThreadpool);
    }

    @Override
    public final BridgeResponse execute() {
        StringBuilder result = new StringBuilder();
        result.append("{\"version\":");
        result.append(17);
        result.append("}");
        return new BridgeResponse(true, requestId, result.toString());
    }

    @Override
    public final String serializeInput(JsObject input) {
        return super.serializeInput(input);
    }

    @Override
    public final void readInput(JsObject input) {
    }
}
