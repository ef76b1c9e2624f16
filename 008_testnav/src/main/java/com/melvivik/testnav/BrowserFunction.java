package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base implementation of a JxBrowser javascript function
 * which can be asynchronously invoked by remote code
 */
public abstract class BrowserFunction implements Runnable
{
    /**
     * Logger
     */
    @SuppressWarnings("checkstyle:ConstantName")
    protected final static Logger logger = LoggerFactory.getLogger(BrowserFunction.class);

    /**
     * Name of the success javascript function
     */
    private String successFunction;

    /**
     * Name of the failure javascript function
     */
    private String failureFunction;

    /**
     * JxBrowser instance
     */
    public Browser browser;

    /**
     * An executorservice to get a thread from
     */
    private ExecutorService executor;

    /**
     * A request id/number to associate with the response
     */
    public int requestId;

    /**
     * Constructor
     *
     * @param browser The JxBrowser instance we are calling a method on
     * @param executor The executor service we reference for a thread for this command
     */
    public BrowserFunction(Browser browser, ExecutorService executor)
    {
        this.browser = browser;
        this.executor = executor;
    }

    /**
     * This class's JavaScript implementation calling into Java
     *
     * @param jsObject The javascript params passed from js land
     *
     * @return The resulting success message
     */
    public String invoke(JsObject jsObject)
    {
        // The JS caller gets "success" immediately. The real result arrives later through the
        // named callbacks.
        executor.execute(() -> {
        // The fields requestId and the callback names belong to this instance. The lock keeps
        // concurrent invocations of one object from overwriting them mid-run.
        synchronized (this)
        {
        // Properties "0" to "2" are reserved for request id, success callback name and failure
        // callback name. Subclasses read "3" and up.
        Optional<Object> reqId = jsObject.property("0");
        Optional<Object> successFunc = jsObject.property("1");
        Optional<Object> failureFunc = jsObject.property("2");

        // Set our request id first so subsequent responses can reference our request
        if (reqId.isPresent())
        {
            try
            {
                // A JS number is truncated to int, e.g. 7.9 becomes 7. A missing or non-numeric
                // value leaves the previous requestId, which starts at 0.
                requestId = ((Number)reqId.get()).intValue();
            }
            catch (Exception e)
            {
                // Something went wrong, ignore
            }
        }

        if (successFunc.isPresent())
        {
            try
            {
                // A missing or non-string value keeps the name from an earlier invocation on this
                // instance.
                successFunction = (String)successFunc.get();
            }
            catch (Exception e)
            {
                // Something went wrong, ignore
            }
        }

        if (failureFunc.isPresent())
        {
            try
            {
                failureFunction = (String)failureFunc.get();
            }
            catch (Exception e)
            {
                // Something went wrong, ignore
            }
        }

        // Read the specific params for this js function defined by clients
        readParams(jsObject);

        // run executes on the executor thread, still holding the lock, so readParams and
        // buildResult see this call's values.
        run();
        }
        });

        return "success";
    }

    /**
     * Called at the start, reads the JS params passed into the invoke method.
     * Be defensive in writing this method so we don't trigger an exception (null pointer,
     * cast error, etc.) Avoid calling into Native Java from
     * JxBrowser, if we do there is something weird about how JxBrowser
     * works, stops the JS script at the line of the thrown exception and subsequent
     * javascript lines do not get executed.
     *
     * @param jsObject The javascript params passed from js land
     *
     */
    public abstract void readParams(JsObject jsObject);

    /**
     * Run the guts of this class's method
     *
     * @return The bridge response with result information (success, failure, and data)
     */
    public abstract AgentResult buildResult();

    @Override
    public void run()
    {
        try
        {
            sendResult(buildResult());
        }

        catch (Exception e)
        {
            // Exceptions from buildResult are only logged. Neither callback fires, so the JS side
            // gets no reply.
            logger.error("msg=\"An error occurred while running a browser function.\"", e);
        }
    }

    /**
     * Sends the result back out to the JS land requester of this bridge call
     *
     * @param response The bridge response that includes success, failure and data values
     */
    final public void sendResult(AgentResult response)
    {
        // With no matching callback name, or no main frame, the result is silently dropped.
        if (response.isResult())
        {
            if (successFunction != null)
            {
                // Executes a dynamic javascript function as if it was part of the current document/page
                Optional<Frame> mainFrame = browser.mainFrame();

                if (mainFrame.isPresent())
                {
                    // Builds a call such as onDone({...}). The name is inserted verbatim, so it
                    // must evaluate to a function in the page.
                    mainFrame.get().executeJavaScript(successFunction + "(" + response.toJson(false) + ")");
                }
            }
        }

        else
        {
            if (failureFunction != null)
            {
                // Executes a dynamic javascript function as if it was part of the current document/page
                Optional<Frame> mainFrame = browser.mainFrame();

                if (mainFrame.isPresent())
                {
                    /** @noinspection DuplicateStringLiteralInspection*/
                    mainFrame.get().executeJavaScript(failureFunction + "(" + response.toJson(false) + ")");
                }
            }
        }
    }
}
