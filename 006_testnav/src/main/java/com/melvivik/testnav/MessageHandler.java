package com.melvivik.testnav;

/**
 * A receiver for an AgentResult delivered after a request has been handled.
 */
public interface MessageHandler {

    void handleResponse(AgentResult result);

}
