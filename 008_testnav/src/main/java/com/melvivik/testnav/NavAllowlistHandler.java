/*
 * Reads the navigation allowlist that the page keeps in sessionStorage and returns it as
 * {"navigationAllowlist": [...]}; it takes no parameters.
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

public class NavAllowlistHandler extends BrowserFunction {
  private static final Logger log = LoggerFactory.getLogger(NavAllowlistHandler.class);
  private static final Gson gson = new Gson();

  @Override
  public final AgentResult buildResult() {

    // get() on the Optional throws if the browser has no main frame.
    Frame frame = browser.mainFrame().get();
    // The script runs in the page, and its string result comes back as the Java value.
    String navAllowlist = (String) frame.executeJavaScript("window.sessionStorage.getItem('com.melvivik.testnav.app.navAllowlist')");

    // A missing sessionStorage key yields null, which is replaced by an empty array so the reply
    // always holds an array.
    if (navAllowlist == null) {
      navAllowlist= "[]";
    }

    JsonObject result = new JsonObject();
    // The stored text must parse as a JSON array, otherwise Gson throws.
    result.add("navigationAllowlist",gson.fromJson(navAllowlist,JsonArray.class));

    return new AgentResult(true, requestId, gson.toJson(result));
  }

  public NavAllowlistHandler(Browser browser, ExecutorService executorService) {
    super(browser,executorService);
  }

  @Override
  public final void readParams(JsObject jsParams) {

  }
}
