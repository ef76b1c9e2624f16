/*
 * Logs session details sent by the page. parseArguments stores argument 3 as a JSON string.
 * buildResponse parses it with Gson, copies a fixed set of keys into a SystemInfo, logs the
 * formatted text at info level and returns a success result.
 */
package com.melvivik.testnav;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionInfoHandler extends JsCallbackTask {

	private static final Logger logger = LoggerFactory.getLogger(SessionInfoHandler.class);
	
	private String logInfo;
	
	public SessionInfoHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final AgentResult buildResponse(){
		String json = logInfo;
		JsonParser jp = new JsonParser();
		// Text that is not a JSON object makes parse or getAsJsonObject throw out of this method
		// before anything is logged.
		JsonElement root = jp.parse(json);
		JsonObject obj =  root.getAsJsonObject();
		SystemInfo si = new SystemInfo();
		
		// Keys are matched exactly as written, including "contentURL" and "Customer Id". A missing
		// key leaves that field null.
		si.setSessionToken(getJsonString(obj,"sessionToken"));
		si.setEpatMode(getJsonString(obj,"epatMode"));
	
		si.setLoginId(getJsonString(obj,"loginId"));
		si.setContentUrl(getJsonString(obj,"contentURL"));
		si.setFormId(getJsonString(obj,"formId"));
		si.setFirstName(getJsonString(obj,"firstName"));
		si.setLastName(getJsonString(obj,"lastName"));
		si.setCustomerId(getJsonString(obj,"Customer Id"));
		
		String logText = si.formatEntries();
		logger.info(logText);
		
		AgentResult r = new AgentResult(true, callbackId,"{\"success\":\"yes\"}");
		return r;
	}
	
	/**
	 * Returns null when the key is absent or holds JSON null; otherwise returns the value's string
	 * form. For example, {"formId":12} gives "12".
	 */
	private static String getJsonString( JsonObject obj, String key) {
		String value = null;
		if(obj.get(key)!=null && !obj.get(key).isJsonNull()){
			value = obj.get(key).getAsString();
		}
		return value;
	}

	@Override
	public final void parseArguments(JSArray arguments){
		
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
		logInfo = arguments.get(3).getStringValue();
	}
}
