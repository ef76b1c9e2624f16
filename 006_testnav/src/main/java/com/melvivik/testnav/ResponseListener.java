/*
 * Receives finished AgentResult objects for agent requests and preload results.
 */
package com.melvivik.testnav;

public interface ResponseListener 
{
	public void onResponse(AgentResult result);

	public void onPreloadResult(AgentResult result);
}
