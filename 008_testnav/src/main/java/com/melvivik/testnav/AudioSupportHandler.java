/*
 * Reports whether the app context says audio control is supported, as JSON with one boolean field,
 * and takes no parameters.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioSupportHandler extends BrowserFunction {

    private static final Logger LOG = LoggerFactory.getLogger(AudioSupportHandler.class);

    public AudioSupportHandler(Browser browser, ExecutorService executorService) {
        super(browser, executorService);
    }

    @Override
    public final void readParams(JsObject jsParams) {
        // No input parameters
    }

    @Override
    public final AgentResult buildResult() {
        boolean audioSupported = AppContext.getInstance().isAudioControlSupported();
        // Built with request id -1 rather than the inherited requestId, so every reply carries the
        // same number; the payload is {"isAudioControlSupported": true} or the same with false.
        return new AgentResult(true, -1, "{\"isAudioControlSupported\": " + audioSupported + "}");
    }

    @Override
    public final String invoke(JsObject object) {
        return super.invoke(object);
    }
}
