/*
 * Sets the server's white list from the value in argument slot 3, runs the app's startup tasks
 * and, when hostname resolution is enabled, waits up to 60 seconds for it. A resolution error or
 * timeout replaces the server's result with a failure whose JSON success flag is false. Otherwise
 * the server's result is returned unchanged.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateWhiteList extends BrowserFunction {
	
	private static final Logger LOG = LoggerFactory.getLogger(ValidateWhiteList.class);
	private static final Gson GSON = new Gson();
	
	private String hostname;

	public ValidateWhiteList(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		AgentResult bridgeResponse = AppContext.getInstance().getServer().setWhitelist(hostname, requestId);
		// Startup tasks run after the white list is set, whatever its result, and before
		// resolution.
		AppContext.getInstance().runStartupTasks();
		if (RuntimeEnvironment.isResolveHostnames()) {
			try {
				AppContext.getInstance()
					.startHostnameResolution()
					.get(60, TimeUnit.SECONDS);
			}
			catch (Exception e) {
				LOG.error("msg=\"An error occurred while resolving hostnames for white list entries.\"", e);
				JsonObject json = new JsonObject();
				json.addProperty("success", false);
				// Gson writes the boolean unquoted, unlike the quoted yes and no strings in the
				// other commands.
				return new AgentResult(false, requestId, GSON.toJson(json));
			}
		}
		return bridgeResponse;
	}
	
	@Override
	public final void readParams(JsObject args) {
		// get() throws when slot 3 is absent.
		this.hostname = (String) args.property("3").get();
	}
	
}
