package com.melvivik.testnav;

/**
 * Interface for classes that wish to handle command responses
 */
public interface ResponseHandler extends MessageHandler {

    /**
     * Handles the response to a command.
     * 
     * @param response Response to the command
     */
    void handle(AgentResult response);

    /**
     * Implementers supply only handle. handleResponse forwards to it unchanged.
     */
    @Override
    default void handleResponse(AgentResult response) {
        handle(response);
    }
}
