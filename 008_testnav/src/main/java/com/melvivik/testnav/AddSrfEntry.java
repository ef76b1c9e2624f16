/*
 * Takes a string from the page and installs it as the server's primary response-file store,
 * wrapped in a new SrfStore built with a true flag, then replies with a fixed success JSON.
 * buildResult reads the field that readParams fills.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddSrfEntry extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(AddSrfEntry.class);

    private String entryValue;

    public AddSrfEntry(Browser browser, ExecutorService executorService) {
        super(browser, executorService);
    }

    @Override
    public final AgentResult buildResult() {
        AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(new SrfStore(this.entryValue, true));
        AgentResult b = new AgentResult(true, Integer.valueOf(this.requestId), "{\"success\":\"yes\"}");
        return b;
    }

    @Override
    public final void readParams(JsObject params) {
      // Property "3" is required, because Optional.get throws when it is absent.
      this.entryValue = ((String)params.property("3").get());
    }

}
