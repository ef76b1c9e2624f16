/*
 * Answers a probe from the page with a fixed success reply, so scripts can detect that the bridge
 * is present.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsJxBrowser extends BrowserFunction {
    private static final Logger logger = LoggerFactory.getLogger(IsJxBrowser.class);
    public IsJxBrowser(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        // Constant body and id -1; nothing is read from the page or from the app context.
        return new AgentResult(true, -1, "{\"success\":\"yes\"}");
    }

    @Override
    public final String invoke(JsObject paramObj) {
        return super.invoke(paramObj);
    }

    @Override
    public final void readParams(JsObject paramObj) {
        // no properties
    }

}
