/*
 * Adds a name to the server's whitelist for a page call. The name comes from argument 3, and the
 * reply is reduced to a JSON success flag.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class WhiteListAction extends BridgeAction {
    private String name;

    static {
        LoggerFactory.getLogger(WhiteListAction.class);
    }

    public WhiteListAction(Browser browser, ExecutorService executor) {
        super(browser, executor);
    }

    @Override
    public final AgentResult buildResult() {
        // The action's callbackId is passed to the server together with the name, and the result's
        // message is replaced with success yes or no.
        AgentResult response = AppContext.getInstance().getServer().addWhiteList(this.name, this.callbackId);
        if (response.isResult()) {
            response.setMessage("{\"success\":\"yes\"}");
        } else {
            response.setMessage("{\"success\":\"no\"}");
        }
        return response;
    }

    @Override
    public final void readArgs(JsObject args) {
        final Optional<Object> nameObj = args.property("3");
        // Optional.get throws when argument 3 is absent, so run is never reached and no callback
        // fires.
        this.name = (String) nameObj.get();
    }
}
