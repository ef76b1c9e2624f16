package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to support the update check function from main JS.
 */
public final class UpdateCheckHandler extends BridgeAction
{  
    /**
     * Logging.
     */
    private static final Logger logger = LoggerFactory.getLogger(SessionParamsFunction.class);

    private boolean updatesAvailable = false;
        
    /**
     * Constructs the object with the specified state.
     *
     * @param browser     The browser instance.
     * @param execService The executor service to post the response to.
     */
    public UpdateCheckHandler(final Browser browser, final ExecutorService execService)
    {
        super(browser, execService);
    }
    
    /**
     * Asks the launcher whether updates are available and reports the answer
     * back to JS.
     */
    @Override
    public final AgentResult buildResult()
    {
        AgentResult result;
            
        // A new bridge per call repeats the reflective launcher lookup every time.
        LauncherBridge bridge = new LauncherBridge();
        // false when the launcher cannot be reached, so success stays "yes" and only
        // updatesAvailable carries the answer.
        updatesAvailable = bridge.checkForUpdate();
            
        // The value is written as a bare JSON boolean, e.g.
        // {"success":"yes","updatesAvailable":false}.
        result = new AgentResult(true, this.callbackId, 
                "{\"success\":\"yes\",\"updatesAvailable\":" + this.updatesAvailable + "}");       

        return result;
    } 

    @Override
    public final String invoke(JsObject params) 
    {        
        return super.invoke(params);
    }
    
    /**
     * Gets called when there are parameters for this call. There are none
     * needed in this case.
     */
    @Override
    public final void readArgs(JsObject params)
    {
    }
}
