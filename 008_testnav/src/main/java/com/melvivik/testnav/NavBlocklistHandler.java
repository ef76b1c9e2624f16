/*
 * Reads the navigation blocklist that the page keeps in sessionStorage and returns it as
 * {"navigationBlocklist": [...]}; it takes no parameters.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavBlocklistHandler extends BrowserFunction {
  private static final Logger log = LoggerFactory.getLogger(NavBlocklistHandler.class);
  private static final Gson gson = new Gson();

  @Override
  public final AgentResult buildResult() {

    // get() on the Optional throws if the browser has no main frame.
    Frame frame = browser.mainFrame().get();
    // navAllowlist receives the value stored under the navBlocklist key.
    String navAllowlist = (String) frame.executeJavaScript("window.sessionStorage.getItem('com.melvivik.testnav.app.navBlocklist')");

    // A missing key yields null, which is replaced by an empty array so the reply always holds an
    // array.
    if (navAllowlist == null) {
      navAllowlist= "[]";
    }

    JsonObject result = new JsonObject();
    // The stored text must parse as a JSON array, otherwise Gson throws.
    result.add("navigationBlocklist",gson.fromJson(navAllowlist,JsonArray.class));

    return new AgentResult(true, requestId, gson.toJson(result));
  }

  public NavBlocklistHandler(Browser browser, ExecutorService executorService) {
    super(browser,executorService);
  }

  @Override
  public final void readParams(JsObject jsParams) {

  }
}
