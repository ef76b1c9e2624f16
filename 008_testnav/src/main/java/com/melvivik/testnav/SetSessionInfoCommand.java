/*
 * Logs session details. readParams keeps a JSON string from property 3, and buildResult parses it,
 * copies eight known keys into a SystemInfo and logs its formatEntries output at info level before
 * answering success.
 */
package com.melvivik.testnav;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple command which just takes in JSON values from Honcho representing
 * Session info and logs the output.
 * 
 */
public class SetSessionInfoCommand extends BrowserFunction {
	private static final Logger logger = LoggerFactory.getLogger(SetSessionInfoCommand.class);

	private String sessionJson;

	public SetSessionInfoCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		JsonParser parser = new JsonParser();
		// Malformed JSON makes the parser throw, and a valid non-object value such as an array
		// makes getAsJsonObject throw, so neither reaches the success response.
		JsonObject sessionJsonVal = parser.parse(this.sessionJson).getAsJsonObject();
		SystemInfo session = new SystemInfo();
		session.setSessionToken(this.getJsonString(sessionJsonVal, "sessionToken"));
		session.setEpatMode(this.getJsonString(sessionJsonVal, "epatMode"));
		session.setLoginId(this.getJsonString(sessionJsonVal, "loginId"));
		session.setContentUrl(this.getJsonString(sessionJsonVal, "contentURL"));
		session.setFormId(this.getJsonString(sessionJsonVal, "formId"));
		session.setFirstName(this.getJsonString(sessionJsonVal, "firstName"));
		session.setLastName(this.getJsonString(sessionJsonVal, "lastName"));
		// Keys are matched exactly, including the space in "Customer Id" and the capitals in
		// "contentURL".
		session.setCustomerId(this.getJsonString(sessionJsonVal, "Customer Id"));
		logger.info(session.formatEntries());
		// The whole point of this is to log this information
		return new AgentResult(true, this.requestId, "{\"success\":\"yes\"}");
	}
	
	/**
	 * Returns null for a missing key or an explicit JSON null, so absent fields are stored as null
	 * rather than failing.
	 */
	private static String getJsonString(JsonObject obj, String key) {
		if (obj.get(key) != null && !obj.get(key).isJsonNull()) {
			return obj.get(key).getAsString();
		}
		return null;
	}


	@Override
	public void readParams(JsObject jso) {
		this.sessionJson = (String) jso.property("3").get();
	}

}
