package com.melvivik.testnav;

/**
 * An interface for methods listening for results from browser functions
 */
public interface ResultListener extends MessageHandler
{
    /**
     * Received a result from this instance of a browser function
     */
    void onResult(AgentResult response);

    @Override
    default void handleResponse(AgentResult response)
    {
        // Forwards router deliveries to onResult, so implementers override only onResult.
        onResult(response);
    }
}
