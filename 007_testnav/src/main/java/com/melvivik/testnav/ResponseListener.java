/*
 * Callback with one method that receives a BridgeResponse.
 */
package com.melvivik.testnav;

public interface ResponseListener {
	void onResponse(BridgeResponse result);
}
