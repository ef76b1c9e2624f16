package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;

import java.util.concurrent.ExecutorService;

/**
 * A base implementation of an async browser command which allows other classes to listen for results
 */
public abstract class AsyncBrowserCommand extends BrowserFunction implements ResultListener
{
    /**
     * Constructor
     *
     * @param browser The JxBrowser instance we are calling a method on
     * @param executor The executor service we reference for a thread for this command
     */
    public AsyncBrowserCommand(Browser browser, ExecutorService executor)
    {
        super(browser, executor);
    }

    @Override
    public abstract AgentResult buildResult();

    @Override
    public void onResult(AgentResult response)
    {
        // The result goes out when the router delivers it, not when run returns.
        sendResult(response);
    }

    @Override
    public void run()
    {
        try
        {
            // Add ourself as a listener for results from this instance of the function
            MessageRouter dispatcher =
                    (MessageRouter)AppContext.getInstance().getServer().getListener();

            // Registering before buildResult lets a reply that arrives while buildResult runs
            // still reach onResult by requestId.
            dispatcher.registerHandler(this, requestId);

            // Call the result function but ignore result to avoid this thread blocking on the command
            buildResult();
        }

        catch (Exception e)
        {
            // Failures are only logged. No failure callback is invoked for them.
            logger.error("msg=\"An error occurred while running an async command.\"", e);
        }
    }
}
