/*
 * Lists native windows from the app context as a JSON array of objects with windowText and
 * windowProcess fields, on Windows only.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvivik.testnav.natives.NativeWindowInfo;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowListHandler extends BrowserFunction {

	private static final Logger LOG = LoggerFactory.getLogger(WindowListHandler.class);
	private static final Gson gson = new Gson();

	public WindowListHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	@Override
	public final void readParams(JsObject jsParams) {
		// there are no params
	}

	@Override
	public final AgentResult buildResult() {
		JsonArray windowArray = new JsonArray();
		// Starts as an empty array text, which is what other systems and any failure return, both
		// still marked successful.
		String json = "[]";

		if (RuntimeEnvironment.isWindows()) {
			try {
				// A null array or a failing window lookup throws inside the try and ends with the
				// logged error and the empty array.
				NativeWindowInfo[] windows = AppContext.getInstance().getNativeWindows();
				JsonObject windo;
				for (int i = 0; i < windows.length; i++) {
					windo = new JsonObject();
					windo.addProperty("windowText", windows[i].getWindowText());
					windo.addProperty("windowProcess", windows[i].getWindowProcess());
					windowArray.add(windo);
				}
				// Serialized once after the loop, so a failure part way through discards the
				// windows already added.
				json = gson.toJson(windowArray);
			} catch (Exception e) {
				LOG.error("Error in GetWindowsOverAppWindow : {}", e.getMessage());
			}
		}

		return new AgentResult(true, requestId, json);
	}
}
