/*
 * Answers a browser call with the URL configuration held by the shared application context, passed
 * back unchanged as the result payload; no parameters are read.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHandler extends BrowserFunction {

        private static final Logger logger = LoggerFactory.getLogger(ConfigHandler.class);

        public ConfigHandler(Browser browser, ExecutorService callbackThreadpool) {
            super(browser, callbackThreadpool);
        }

        @Override
        public final AgentResult buildResult() {
            // The result is always flagged successful, and the string from getUrls is sent as it
            // is, without being wrapped in further JSON.
            return new AgentResult(true, requestId,AppContext.getInstance().getUrls());
        }

        @Override
        public final String invoke(JsObject input) {
            return super.invoke(input);
        }

        @Override
        public final void readParams(JsObject input) {
        }
    }
