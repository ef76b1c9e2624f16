/*
 * Reads a customer id from the first argument and asks BrowserApp to navigate with it, replying
 * with an empty CommandResponse.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that will identify the customer to route the browser to
 */
public class SelectCustomerCommand extends JsCallbackTask {
    private static final Logger log = LoggerFactory.getLogger(SelectCustomerCommand.class);
    
    private String customerId;
    
    public SelectCustomerCommand(final Browser browser, final ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final CommandResponse buildResponse() {
            log.info("Select customer called with value " + customerId);
            // customerId is null here when the browser passed undefined, and navigate receives it
            // as is.
            BrowserApp.getInstance().navigate(customerId);

            return new CommandResponse();
    }

    @Override
    public final void parseArguments(final JSArray arguments) {
        // Index 0 carries the customer id rather than a callback id, so callbackId and the
        // callback names are not set by this method.
        log.debug("Came in SelectCustomer " + arguments.get(0).getClass());
        if (arguments.get(0).isUndefined()) {
            customerId = null;
        } else {
            customerId = arguments.get(0).getStringValue();
        }
    }
}
