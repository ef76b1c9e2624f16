/*
 * Blocks browser navigation to hosts or host paths named in a list sent from the page. readParams
 * parses a JSON array of entries from property "3" and an optional JavaScript callback from
 * property "4". buildResult stores the list in the main frame's session storage and empties the
 * stored allowlist. It then installs checkBlocklist on the browser and, via openPopup, on each
 * popup. Matches are cancelled through notifyBlocked; all other URLs proceed.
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

public class NavigationBlocklist extends BrowserFunction {
  private static final Logger logger = LoggerFactory.getLogger(NavigationBlocklist.class);
  private static final Gson gson = new Gson();
  private List blocklist = new ArrayList();
  private JsFunction blockCallback;

  public NavigationBlocklist(Browser browser, ExecutorService executorService) {
    super(browser, executorService);
  }

  @Override
  public final AgentResult buildResult() {
    if (blocklist != null) {
      logger.info("Setting navigation blocklist: {}", blocklist.toString());
      Frame f = browser.mainFrame().get();
  	  f.sessionStorage().putItem("com.melvivik.testnav.app.navAllowlist", NavigationBlocklist.gson.toJson(new ArrayList()));
  	  f.sessionStorage().putItem("com.melvivik.testnav.app.navBlocklist", NavigationBlocklist.gson.toJson(blocklist));
      browser.navigation().set(StartNavigationCallback.class, (params) -> { return checkBlocklist(params); } );
      browser.set(OpenPopupCallback.class, params -> openPopup(params));
    }
    JsonObject jobj;
    (jobj = new JsonObject()).addProperty("success", Boolean.valueOf(true));
    return new AgentResult(true, Integer.valueOf(requestId), NavigationBlocklist.gson.toJson(jobj));
  }

  @Override
  public final void readParams(JsObject params) {
    JsonArray js = gson.fromJson((String) params.property("3").orElse(null), JsonArray.class);
    blockCallback = (JsFunction) params.property("4").orElse(null);
    blocklist.clear();

    for (int i = 0; i < js.size(); i++) {
      blocklist.add(js.get(i).getAsString());
    }
  }

  /**
   * This is the shared exit for every match: it logs, passes the lowercased URL to the callback
   * asynchronously when one was supplied, and cancels the navigation.
   */
  private StartNavigationCallback.Response notifyBlocked(String url) {
    logger.info("Blocking URL {} for matching entry on blocklist", url);
    if (blockCallback != null) {
      ForbiddenUrlMessage fm = new ForbiddenUrlMessage(url);
      blockCallback.invokeAsync(null, fm);
    }
    return StartNavigationCallback.Response.ignore();
  }

  private StartNavigationCallback.Response checkBlocklist(StartNavigationCallback.Params params) {
    String p1 = null;
    URL u = null;
    String url = params.url().toLowerCase();

    try {
      u = new URL(url);
    }
    catch (MalformedURLException e) {
      logger.warn("msg=\"Encountered malformed URL while checking navigation against forbidden URLs.\", url=\"{}\"", url);
      // A URL that cannot be parsed is allowed to start, since it has no host to match.
      return StartNavigationCallback.Response.start();
    }

    // Entries are checked in order and the first match blocks. The text before the first slash
    // must equal the URL's host exactly, so an entry does not cover subdomains.
    for (Iterator iterator = blocklist.iterator(); iterator.hasNext();) {
      String entry;
      // an entry without a slash names a whole host
      boolean hostOnly = (entry = ((String) iterator.next()).toLowerCase()).indexOf("/") == -1;
      String p2;
      if (hostOnly) {
        p2 = entry;
      }
      else {
        p2 = entry.substring(0, entry.indexOf("/"));
      }

      if (p2.equals(u.getHost())) {
        if (entry.indexOf("*") != -1) {
          p2 = entry.substring(entry.indexOf("/"), entry.indexOf("*"));
          if (u.getPath().length() > p2.length() && p2.equals(u.getPath().substring(0, p2.length()))) {
            return notifyBlocked(url);
          }
          continue;
        }

        if (hostOnly && u.getPath().equals("/")) {
          return notifyBlocked(url);
        }

        if (hostOnly && u.getPath().isEmpty()) {
          return notifyBlocked(url);
        }

        // For a path entry, the entry's path without one trailing slash must equal the URL path,
        // also without its trailing slash: "host/docs/" blocks /docs and /docs/ but not /docs/a.
        // For a host-only entry both branches are false, so every path on that host reaches the
        // block below.
        if (!hostOnly && u.getPath().endsWith("/") ? !(p1 = entry.substring(entry.indexOf("/")).replaceAll("/$", "")).equals(u.getPath().substring(0, u.getPath().length() - 1)) : !hostOnly && !(p1 = entry.substring(entry.indexOf("/")).replaceAll("/$", "")).equals(u.getPath())) {
          continue;
        }

        return notifyBlocked(url);
      }
    }

    return StartNavigationCallback.Response.start();
  }

  private OpenPopupCallback.Response openPopup(OpenPopupCallback.Params params) {
    OpenPopupCallback.Params p = params;
    Browser b1;
    (b1 = p.popupBrowser()).navigation().set(StartNavigationCallback.class, r -> { return checkBlocklist(r); });
    b1.set(OpenPopupCallback.class, r -> openPopup(r) );
    return new DefaultOpenPopupCallback().on(params);
  }
}
