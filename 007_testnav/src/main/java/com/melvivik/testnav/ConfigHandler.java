package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHandler extends BaseBridgeFunction {

        private static final Logger logger = LoggerFactory.getLogger(ConfigHandler.class);

        public ConfigHandler(Browser browser, ExecutorService callbackThreadpool) {
            super(browser, callbackThreadpool);
        }

        @Override
        public final BridgeResponse execute() {
            return new BridgeResponse(true, requestId,AppContext.getInstance().getConfigJson());
        }

        @Override
        public final String serializeInput(JsObject input) {
            return super.serializeInput(input);
        }

        @Override
        public final void readInput(JsObject input) {
        }
    }
