/*
 * Reports whether the app context supports audio control, as a one-field JSON object. It reads no
 * parameters.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsAudioControlSupported extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(IsAudioControlSupported.class);

    public IsAudioControlSupported(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        boolean result = AppContext.getInstance().isAudioControlSupported();
        AgentResult response;
        // The boolean is concatenated as text, giving for example {"isAudioControlSupported":
        // true}. The id is -1 rather than this.requestId.
        response = new AgentResult(true, -1, "{\"isAudioControlSupported\": " + result + "}");
        return response;
    }

    @Override
    public final String invoke(JsObject paramObj) {
        // Only delegates to the base class, and being final, no subclass can change it.
        return super.invoke(paramObj);
    }

    @Override
    public final void readParams(JsObject paramObj) {
        // no properties
    }

}
