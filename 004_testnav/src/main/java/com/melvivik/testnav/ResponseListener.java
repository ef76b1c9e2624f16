package com.melvivik.testnav;

/**
 * ResponseListener is a callback
 */
public interface ResponseListener {
    
    /**
     * Callback held by ServerBridge; receives a CommandResponse.
     */
    public void onResponse(CommandResponse response);
    
}
