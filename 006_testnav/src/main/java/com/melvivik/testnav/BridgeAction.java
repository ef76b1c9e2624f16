/*
 * A base for calls from page JavaScript into Java. invoke hands the work to the executor and
 * returns at once. The task then reads the callback id and the success and error function names
 * from arguments 0 to 2, lets the subclass read its own arguments through readArgs, builds the
 * result and calls the matching function in the page's main frame.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public abstract class BridgeAction implements Runnable {

    private ExecutorService executor;
    private Browser browser;
    private String successCallback;
    private String errorCallback;

    /**
     * Public so that subclasses can pass it on with their requests; it keeps the previous value
     * when argument 0 is missing or is not a number.
     */
    public int callbackId;

    static {
        LoggerFactory.getLogger(BridgeAction.class);
    }

    public abstract AgentResult buildResult();

    // Reads the action-specific arguments from the JavaScript call
    public abstract void readArgs(JsObject args);

    /**
     * isResult picks the success or the error function. The call is sent as name(json) to the main
     * frame, and nothing is sent when that function name is null or no frame exists.
     */
    public final void sendResult(AgentResult result) {
        if (result.isResult()) {
            if (successCallback != null) {
                Optional<Frame> frame = browser.mainFrame();
                if (frame.isPresent())
                    frame.get().executeJavaScript(successCallback + "(" + result.toJson(false) + ")");
            }
        } else if (errorCallback != null) {
            Optional<Frame> frame = browser.mainFrame();
            if (frame.isPresent())
                frame.get().executeJavaScript(errorCallback + "(" + result.toJson(false) + ")");
        }

    }

    public BridgeAction(Browser browser, ExecutorService executor) {
        this.browser = browser;
        this.executor = executor;
    }

    public String invoke(JsObject args) {
        executor.execute(() -> {
        // The fields are shared between calls, so the lock makes two invocations of the same
        // action run one after the other; a missing or mistyped argument leaves the earlier value
        // in place.
        synchronized (this) {
        final Optional<Object> callbackIdObj = args.property("0");
        final Optional<Object> successObj = args.property("1");
        final Optional<Object> errorObj = args.property("2");

        if (callbackIdObj.isPresent()) {
            try {
                this.callbackId = ((Number) callbackIdObj.get()).intValue();
            } catch (Exception ignored) {
            }
        }

        if (successObj.isPresent()) {
            try {
                this.successCallback = (String) successObj.get();
            } catch (Exception ignored) {
            }
        }

        if (errorObj.isPresent()) {
            try {
                this.errorCallback = (String) errorObj.get();
            } catch (Exception ignored) {
            }
        }

        readArgs(args);
        run();
        }
        });
        // This only means the work was scheduled; the real outcome arrives later through the
        // callbacks.
        return "success";
    }

    @Override
    public void run() {
        AgentResult ret = this.buildResult();
        sendResult(ret);
    }
}
