/*
 * Restricts browser navigation to hosts named in a list sent from the page. readParams parses a
 * JSON array of host strings from property "3" and an optional JavaScript callback from property
 * "4". buildResult stores the list in the main frame's session storage and empties the stored
 * blocklist. It then installs checkAllowlist on the browser and, through openPopup, on each popup.
 * A blocked navigation is ignored and, if a callback was given, reported to it.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultOpenPopupCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationAllowlist extends BrowserFunction {
  private static final Logger logger = LoggerFactory.getLogger(NavigationAllowlist.class);
  private static final Gson gson = new Gson();
  /**
   * The list is refilled in place on each readParams call, and an empty list lets all navigation
   * through.
   */
  private List allowlist = new ArrayList();
  private JsFunction blockCallback;

  public NavigationAllowlist(Browser browser, ExecutorService executorService) {
    super(browser, executorService);
  }

  @Override
  public final AgentResult buildResult() {
    if (allowlist != null) {
      logger.info("Setting navigation allowlist: {}", allowlist.toString());
      Frame f = browser.mainFrame().get();
  	  f.sessionStorage().putItem("com.melvivik.testnav.app.navAllowlist", NavigationAllowlist.gson.toJson(allowlist));
  	  f.sessionStorage().putItem("com.melvivik.testnav.app.navBlocklist", NavigationAllowlist.gson.toJson(new ArrayList()));
      browser.navigation().set(StartNavigationCallback.class, (params) -> { return checkAllowlist(params); } );
      browser.set(OpenPopupCallback.class, params -> openPopup(params));
    }
    JsonObject jobj;
    (jobj = new JsonObject()).addProperty("success", Boolean.valueOf(true));
    return new AgentResult(true, Integer.valueOf(requestId), NavigationAllowlist.gson.toJson(jobj));
  }

  @Override
  public final void readParams(JsObject params) {
    JsonArray js = gson.fromJson((String) params.property("3").orElse(null), JsonArray.class);
    blockCallback = (JsFunction) params.property("4").orElse(null);
    allowlist.clear();

    for (int i = 0; i < js.size(); i++) {
      allowlist.add(js.get(i).getAsString());
    }
  }

  private StartNavigationCallback.Response checkAllowlist(StartNavigationCallback.Params params) {
    URL u = null;

    if (allowlist.isEmpty()) {
      return StartNavigationCallback.Response.start();
    }
    else {
      try {
        u = new URL(params.url().toLowerCase());
      }
      catch (MalformedURLException e) {
        logger.warn("msg=\"Encountered malformed URL while checking navigation against permitted domains.\", url=\"{}\"", params.url());
      }

      // A malformed URL leaves no host to compare, so it falls through to being blocked.
      if (u != null) {
        for (Iterator iterator = allowlist.iterator(); iterator.hasNext();) {
          String entry;
          if ((entry = (String) iterator.next()).equalsIgnoreCase(u.getHost())) {
            return StartNavigationCallback.Response.start();
          }
        }
      }

      logger.info("Blocking URL {} for not matching entry on allowlist", params.url().toLowerCase());
      if (blockCallback != null) {
        ForbiddenUrlMessage fm = new ForbiddenUrlMessage(params.url().toLowerCase());
        blockCallback.invokeAsync(null, fm);
      }
      return StartNavigationCallback.Response.ignore();
    }
  }

  private OpenPopupCallback.Response openPopup(OpenPopupCallback.Params params) {
    OpenPopupCallback.Params p = params;
    Browser b1;
    (b1 = p.popupBrowser()).navigation().set(StartNavigationCallback.class, r -> { return checkAllowlist(r); });
    b1.set(OpenPopupCallback.class, r -> openPopup(r) );
    return new DefaultOpenPopupCallback().on(params);
  }
}
