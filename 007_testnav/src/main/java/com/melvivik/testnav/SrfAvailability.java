/*
 * Answers a JavaScript availability query asynchronously. buildResult schedules work on the JavaFX
 * application thread and returns at once. The scheduled task later pushes the reply through the
 * server's listener, cast to MessageRouter, reporting yes only when testNav is full screen and no
 * otherwise.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

public final class SrfAvailability extends AsyncBrowserCommand {

    public SrfAvailability(final Browser browser, final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public final AgentResult buildResult() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                String responseString = "{\"success\":\"no\"}";

                if (AppContext.getInstance().testNav.isFullScreen()) {
                    responseString = "{\"success\":\"yes\"}";
                }

                final AgentResult response = new AgentResult(true, requestId,
                        responseString);
                ((MessageRouter) AppContext.getInstance().getServer().getListener()).onResponse(response);
            }
        });

        // The immediate return value carries no result; the scheduled task sends the actual
        // answer.
        return null;
    }

    @Override
    public final void readParams(final JsObject input) {
    }
}
