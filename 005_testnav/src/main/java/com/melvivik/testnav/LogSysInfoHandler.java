/*
 * Logs session details sent by the page. parseArgs keeps a JSON string from the fourth array
 * entry. buildResult parses it with Gson, copies eight named fields into a SystemInfo and writes
 * its formatted entries at info level. Once parsing succeeds, the reply reports success.
 */
package com.melvivik.testnav;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogSysInfoHandler extends ScriptCall {
	private static final Logger log = LoggerFactory.getLogger(LogSysInfoHandler.class);
	private String sysInfoJson;
	
	public LogSysInfoHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final AgentResult buildResult() {
		JsonParser parser = new JsonParser();
		// Text that is not valid JSON, or JSON that is not an object, throws here before anything
		// is logged.
		JsonObject obj = parser.parse(sysInfoJson).getAsJsonObject();
		
		SystemInfo si = new SystemInfo();
		
		si.setSessionToken(getJsonString(obj, "sessionToken"));
		si.setEpatMode(getJsonString(obj, "epatMode"));
		si.setLoginId(getJsonString(obj, "loginId"));
		si.setContentUrl(getJsonString(obj, "contentURL"));
		
		si.setFormId(getJsonString(obj, "formId"));
		si.setFirstName(getJsonString(obj, "firstName"));
		si.setLastName(getJsonString(obj, "lastName"));
		// This key contains a space, so the page must send it exactly as "Customer Id".
		si.setCustomerId(getJsonString(obj, "Customer Id"));
		
		log.info(si.formatEntries());
		
		return new AgentResult(true, requestId, "{\"success\":\"yes\"}");
	}
	
	/**
	 * Returns null both when the key is absent and when its value is JSON null, so missing fields
	 * reach SystemInfo as null.
	 */
	private static String getJsonString(JsonObject obj, String key) {
		if (obj.get(key) != null && !obj.get(key).isJsonNull()) {
			return obj.get(key).getAsString();
		}
		return null;
	}

	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		sysInfoJson = args.get(3).getStringValue();
	}

}
