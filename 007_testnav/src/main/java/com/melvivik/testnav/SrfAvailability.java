package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

public final class SrfAvailability extends AsyncBridgeFunction {

    public SrfAvailability(final Browser browser, final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public final Response execute() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                String responseString = "{\"success\":\"no\"}";

                if (AppContext.getInstance().srfChecker.isAvailable()) {
                    responseString = "{\"success\":\"yes\"}";
                }

                final Response response = new Response(true, requestId,
                        responseString);
                ((MessageRouter) AppContext.getInstance().getBridge().getMessageRouter()).onResponse(response);
            }
        });

        return null;
    }

    @Override
    public final void readInput(final JsObject input) {
    }
}
