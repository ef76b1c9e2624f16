package com.melvivik.testnav;

/**
 * Interface for classes that wish to handle command responses
 */
public interface ResponseHandler {

    /**
     * Handles the response to a command.
     * 
     * @param response Response to the command
     */
    void handle(CommandResponse response);
    
}
