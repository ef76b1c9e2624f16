/*
 * Answers a bridge request with a JSON array describing the native windows that the app context
 * reports, each as an object with windowText and windowProcess. It queries them only on Windows.
 * On other platforms, or when anything throws, the reply carries "[]". It reads no parameters.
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

public class GetWindowsOverAppWindow extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(GetWindowsOverAppWindow.class);
    private static final Gson gson = new Gson();
    public GetWindowsOverAppWindow(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        JsonArray serialized = new JsonArray();

        // This is the default reply. It stays "[]" on other platforms and whenever an exception is
        // thrown, because the assignment below runs only after the whole loop finishes.
        String windowsOverAppJson = "[]";
        if (RuntimeEnvironment.isWindows()) {
            try {
                NativeWindowInfo[] windowsOverApp = AppContext.getInstance().getNativeWindows();
                for (int ix = 0; ix < windowsOverApp.length; ix++) {
                    JsonObject serializedObj = new JsonObject();
                    serializedObj.addProperty("windowText", windowsOverApp[ix].getWindowText());
                    serializedObj.addProperty("windowProcess", windowsOverApp[ix].getWindowProcess());
                    serialized.add(serializedObj);
                }
                // With two windows the text is an array of two objects, in the order the native
                // array returned them.
                windowsOverAppJson = gson.toJson(serialized);
            } catch (Exception e) {
                logger.error("Error in GetWindowsOverAppWindow : {}", e.getMessage());
            }
        }

        // The success flag is true even when the query failed, so a caller can only tell a failure
        // by the empty array.
        return new AgentResult(true, this.requestId, windowsOverAppJson);
    }

    @Override
    public final void readParams(JsObject paramObj) {
        // no params
    }

}
