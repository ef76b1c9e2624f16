/*
 * Callback for a finished AgentResult; ScriptTask implements it to forward results to the page.
 */
package com.melvivik.testnav;

public interface ResultListener {
	public void onResult(AgentResult result);
}
