/*
 * Dispatches each agent result to the handler registered under its callback id, and sends preload
 * results down the same path as ordinary responses.
 */
package com.melvivik.testnav;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageRouter implements ResponseListener {

    private static final Logger logger = LoggerFactory.getLogger(MessageRouter.class);

    private Map handlers = new HashMap<>();

    /**
     * Registering again under the same id replaces the earlier handler.
     */
    public final void registerHandler(MessageHandler messageHandler, int i) {
        this.handlers.put(i, messageHandler);
    }

    @Override
    public final void onResponse(AgentResult result) {

        MessageHandler messageHandler = (MessageHandler) this.handlers.get(result.getCallbackId());

        // A result whose callback id has no registered handler is dropped without logging.
        if (messageHandler != null) {
            messageHandler.handleResponse(result);
        }

    }

    @Override
    public final void onPreloadResult(AgentResult result) {
        onResponse(result);
    }

}
