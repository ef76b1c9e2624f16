/*
 * Forwards a POST for the jx_postToServer call. readParams takes the URL and payload from
 * properties 3 and 4 and an optional token from 5, and buildResult passes them with the request id
 * to the server's postToServer.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Serves as the implementation of the jx_postToServer 1:1 JS to Java bridge Method call
 * 
 * 
 */
public class PostToServerCommand extends AsyncBrowserCommand {

	private String url;
	private String payload;
	private String token;

	private static final Logger log = LoggerFactory.getLogger(PostToServerCommand.class);

	public PostToServerCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		AgentResult msg = AppContext.getInstance().getServer().postToServer(this.url, this.payload, this.requestId, this.token);
		return msg;
	}

	@Override
	public void readParams(JsObject jso) {
		this.url = (String)jso.property("3").get();
		this.payload = (String)jso.property("4").get();
		// A missing token becomes null rather than failing, unlike the required URL and payload.
		this.token = (String)jso.property("5").orElse(null);
	}
	
}
