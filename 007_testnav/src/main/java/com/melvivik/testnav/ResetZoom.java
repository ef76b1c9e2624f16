package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetZoom extends BaseBridgeFunction {

    private static final Logger logger = LoggerFactory.getLogger(ResetZoom.class);

    public ResetZoom(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final BridgeResponse execute() {
        AppContext jx = AppContext.getInstance();
        jx.resetZoom();  // turn off zoom
        return new BridgeResponse(true, this.requestId, "{\"success\",\"true\"}");
    }

    @Override
    public final void readParams(JsObject paramObj) {
        // no properties
    }

}
