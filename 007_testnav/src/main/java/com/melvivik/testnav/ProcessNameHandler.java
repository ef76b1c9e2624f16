package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessNameHandler extends BaseBridgeFunction {

    private static final Logger logger = LoggerFactory.getLogger(ProcessNameHandler.class);

    public ProcessNameHandler(Browser browser, ExecutorService callbackThreadpool) {
        super(browser, callbackThreadpool);
    }

    @Override
    public final BridgeResponse execute() {
        String process = null;
        try {
            process = AppContext.getInstance().getProcessName();
        } catch (BrowserCallException bce) {
            bce.printStackTrace();
            return new BridgeResponse(true, requestId, "{\"success\":\"no\" }");
        }
        StringBuilder result = new StringBuilder();
        result.append("{\"success\":\"yes\",");
        result.append("\"processName\":\"").append(process).append("\"}");

        return new BridgeResponse(true, requestId, result.toString());
    }

    @Override
    public final void readInput(JsObject input) {
    }

}
