/*
 * Logs at debug level a string the page passes in property 5 and always replies with success.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineLogCommand   extends BrowserFunction
{
    private static final Logger logger = LoggerFactory.getLogger(EngineLogCommand.class);

    private String engineName;

    public EngineLogCommand(Browser browser, ExecutorService executor)
    {
        super(browser, executor);
    }

    @Override
    public final AgentResult buildResult()
    {
        logger.debug("[engine]: {}", engineName);

        return new AgentResult(true, requestId, "{\"success\":\"yes\"}");
    }

    @Override
    public final void readParams(JsObject jsObject)
    {
        Optional<Object> engineNameVal = jsObject.property("5");
        // Reset to null first, so an absent property logs null rather than a value left from an
        // earlier call on this instance.
        engineName = null;

        if (engineNameVal.isPresent())
        {
            engineName = (String)engineNameVal.get();
        }
    }
}
