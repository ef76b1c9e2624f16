/*
 * Asynchronous browser command that sends a key and value pair to the application's server and
 * hands the server's reply back to the page: readParams captures the pair, buildResult performs
 * the fetch, and onResult forwards the answer.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPairHandler extends AsyncBrowserCommand {

		private String key;
		private String value;

		private static final Logger logger = LoggerFactory.getLogger(DataPairHandler.class);

        public DataPairHandler(Browser browser, ExecutorService callbackThreadpool) {
            super(browser, callbackThreadpool);
        }

        @Override
        public final AgentResult buildResult() {
			return AppContext.getInstance().getServer().fetchFromServer(key, value, requestId);
		}

		@Override
		public final void readParams(JsObject input) {
			// Optional.get throws when property "3" or "4" is missing, and the casts fail unless
			// both values are strings.
			key = (String) input.property("3").get();
			value = (String) input.property("4").get();
		}

		@Override
		public final void onResult(AgentResult response) {
			sendResult(response);
		}

}
