package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

/**
 * This class is used to support a function from main JS. It lets JS know if
 * there is an active session.
 */
public final class SessionStatusHandler extends AsyncBrowserCommand
{  
    /**
     * Construct the message handler.
     *
     * @param browser The browser instance.
     * @param execService The executor service to post the response to.
     */
    public SessionStatusHandler(final Browser browser, final ExecutorService execService)
    {
        super(browser, execService);
    }

    /**
     * A function that returns whether a test process is running. There are no
     * parameters for this call. The check runs on the JavaFX thread, and the
     * onResponse mechanism is used to get the response back to JS.
     */
    @Override
    public final AgentResult buildResult()
    {
        // isFullScreen is read on the JavaFX thread. The answer reaches JS later through the
        // router's onResponse, keyed by requestId.
        Platform.runLater(new Runnable()
        {
            @Override
            public final void run()
            {
            	String response = "no";
            	// "yes" only while testNav is full screen.
            	if (AppContext.getInstance().testNav.isFullScreen())
            		response = "yes";
            	MessageRouter router = (MessageRouter) AppContext.getInstance().getServer().getListener();
            	router.onResponse(new AgentResult(true, SessionStatusHandler.this.requestId, "{\"success\":\"" + response + "\"}"));
            }
        });
        // null because the runnable above delivers the result asynchronously.
        return null;
    } 

    /**
     * Gets called when there are parameters for this call. There are none
     * needed in this case.
     */
    @Override
    public final void readParams(final JsObject params)
    {
    }
}
