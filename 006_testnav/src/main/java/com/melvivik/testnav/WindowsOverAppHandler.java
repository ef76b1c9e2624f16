/*
 * Returns a JSON array with the title text and process of each window reported by
 * AppContext.getNativeWindows, but only on Windows; on other systems the page gets an empty array.
 * Each entry is a JsonObject with windowText and windowProcess keys, and Gson turns the array into
 * text.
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

public class WindowsOverAppHandler extends BridgeAction
{
    private static final Logger logger = LoggerFactory.getLogger(WindowsOverAppHandler.class);
    private static final Gson   gson   = new Gson();

    public WindowsOverAppHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    @Override
    public final AgentResult buildResult()
    {
        JsonArray array = new JsonArray();
        // The default reply, used on non-Windows systems and after a failure.
        String json = "[]";
        if (com.melvivik.testnav.RuntimeEnvironment.isWindows())
        {
            try
            {
                // If the native call or any entry throws, json stays "[]", because it is set only
                // after the loop; a partial list is never sent.
                NativeWindowInfo[] wnds = com.melvivik.testnav.AppContext.getInstance().getNativeWindows();
                for ( int i = 0; i < wnds.length; i++)
                {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("windowText", wnds[i].getWindowText());
                    obj.addProperty("windowProcess",wnds[i].getWindowProcess() );
                    array.add(obj);
                }
                // Using Gson to convert json object to string
                json = gson.toJson(array);
            } catch (Exception ex)
            {
                logger.error("Error in GetWindowsOverAppWindow : {}", ex.getMessage());
            }
        }
        // The result is marked as success even when an error was logged, so to the page a failure
        // looks the same as having no windows.
        return new AgentResult(true, callbackId, json);
    }

    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {
        // no parameters for this message
    }
}
