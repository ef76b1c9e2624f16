/*
 * Answers GetWindowsOverAppWindow by turning the windows reported through AppContext into a JSON
 * array string built with Gson. On systems other than Windows, or when collecting the windows
 * throws, the answer is the empty array "[]", still sent as a success.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvivik.testnav.natives.NativeWindowInfo;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Handles the GetWindowsOverAppWindow JS bridge call
 * 
 *
 */
public class WindowListHandler extends JsCallbackTask {

	private static final Logger log = LoggerFactory.getLogger(WindowListHandler.class);
	/**
	 * A single Gson instance is shared by every handler of this type, which is fine because Gson
	 * can be used from several threads.
	 */
	private static final Gson gson = new Gson();

	public WindowListHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}

	/**
	 * Builds and returns a JSON array of the windows reported by the native
	 * layer, each with its window text and process.
	 */
	@Override
	public final CommandResponse buildResponse() {
		JsonArray filteredWindows = new JsonArray();
		// Starting from "[]" means every path that skips serialisation still returns a valid empty
		// array.
		String displayText = "[]";
		// GetWindowsOverAppWindow is only supported on Windows
		if (AppEnvironment.isWindows()) {

			try {
				NativeWindowInfo[] nativeWindows = AppContext.getInstance().getNativeWindows();

				for (int i = 0; i < nativeWindows.length; i++) {
					// Each window becomes an object with windowText and windowProcess, kept in the
					// order the native layer returns them. For example, two windows give
					// [{"windowText":...,"windowProcess":...},{...}].
					JsonObject windowElement = new JsonObject();
					windowElement.addProperty("windowText", nativeWindows[i].getWindowText());
					windowElement.addProperty("windowProcess", nativeWindows[i].getWindowProcess());
					filteredWindows.add(windowElement);
				}

				displayText = gson.toJson(filteredWindows);
			} catch (Exception e) {
				// The error is only logged. A null array from getNativeWindows also lands here and
				// yields "[]".
				log.error("Error in GetWindowsOverAppWindow : {}", e.getMessage());
			}
		}
		return new CommandResponse(true, callbackId, displayText);
	}

	@Override
	public final void parseArguments(JSArray arguments) {
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
	}

}
