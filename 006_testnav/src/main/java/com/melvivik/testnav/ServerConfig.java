package com.melvivik.testnav;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ServerConfig holds the base remote URL, the proxies to use and a list
 * of routing rules so that specified paths on the server can be routed to
 * different endpoints.
 */
public class ServerConfig {

  private static final Logger log = LoggerFactory.getLogger(ServerConfig.class);

  /**
   * Order matters: findRoute takes the first route whose pattern matches.
   */
  private List routes = new ArrayList();
  private String baseUrl = null;
  private Proxy systemProxy = null;

  private Proxy overrideProxy = null;

  /**
   * Add a route with a specified pattern to be used to map requests to an
   * override base URL specified as the route.  A route with the same pattern
   * is replaced in place.
   * 
   * @param pattern
   *          A pattern to use to match a given request.
   * @param routeBaseUrl
   *          An override base URL for requests matching the pattern.
   * @param label
   *          The label used to separate client versus server.
   */
  public final void addRoute(String pattern, String routeBaseUrl, String label) {
    UrlRoute route = new UrlRoute(pattern, routeBaseUrl, label);

    // Default the insertion index to the last element in the list
    int insertIndex = routes.size();

    // Remove the route from the array if it already exists, keeping track of
    // the index from where it was removed...
    for (int i = 0; i < routes.size(); i++) {
      if (route.getPattern().equals(
          ((UrlRoute) routes.get(i)).getPattern())) {

        // Remove the route first
        routes.remove(i);

        // Now set the insert index to this freed up position...
        insertIndex = i;

        break;
      }
    }

    // Now insert the route where it belongs
    routes.add(insertIndex, route);
  }

  /**
   * Reset the server configuration: resolve the system proxy for the base
   * URL, if one is set, and clear all routes.
   */
  public final void reset() {
    if (this.baseUrl != null) {
      // Without a base URL the system proxy is left as it was; routes are cleared either way.
      systemProxy = NetUtils.getProxyForUrl(this.baseUrl);
    }

    routes.clear();
  }

  /**
   * Find a matching route based on the pattern to get a modified URL that
   * will point to the correct host for the given URL. If no matching
   * rule is found, a simple UrlRoute will be returned that will match the
   * base URL for the request.
   * 
   * @param url
   *          A URL to match against known rules.
   * @return A matching UrlRoute.
   */
  public final UrlRoute findRoute(String url) {

    UrlRoute match = null;
    for (UrlRoute route : (List<UrlRoute>) routes) {
      String pattern = route.getPattern();

      // A pattern not starting with "^" is anchored and grouped, so "/a|/b" becomes "^(/a|/b)" and
      // must match at the start of the URL.
      if (!pattern.startsWith("^")) {
        pattern = "^(" + pattern + ")";
      }

      // Compiled on every call; an invalid pattern throws PatternSyntaxException to the caller.
      Pattern r = Pattern.compile(pattern);

      Matcher m = r.matcher(url);

      // No need to match the entire URL - just the first part for the given
      // route
      if (m.find()) {
        match = route;
        break;
      }
    }

    // If we didn't find a match, use the same base URL, but without
    // modifications...
    if (match == null) {
      // The fallback has an empty pattern and label and a null base URL when none was set.
      match = new UrlRoute("", this.baseUrl, "");
    }

    return match;
  }

  /**
   * Set the base remote URL for the session to the given URL.
   * 
   * @param baseUrl
   *          A String with the base remote URL.
   */
  public final List getRoutes() {
    return routes;
  }

  public final void setBaseUrl(String baseUrl) {
    log.info("Set base remote URL to : {}", baseUrl);

    this.baseUrl = baseUrl;
  }

  /**
   * Return the base remote URL for the session.
   * 
   * @return A String with the base URL of the remote server.
   */
  public final String getBaseUrl() {
    return this.baseUrl;
  }

  /**
   * Return the proxy that should be used for connections.
   * 
   * @return The override proxy if one is set, otherwise the system proxy.
   */
  public final Proxy getProxy() {

    // If no override proxy is set, then just return the systemProxy..
    if (overrideProxy == null) {
      return systemProxy;
    } else {
      // Otherwise, return the overrideProxy...
      return overrideProxy;
    }

  }

  public final void setOverrideProxy(Proxy p) {
    overrideProxy = p;
  }

  public final Proxy getSystemProxy() {
    return systemProxy;
  }

  public final void setSystemProxy(Proxy systemProxy) {
    this.systemProxy = systemProxy;

    // A null proxy throws here; Proxy.NO_PROXY has a null address and logs as NO PROXY.
    log.info("System level proxy set to {}",
        systemProxy.address() == null ? "NO PROXY" : systemProxy
            .toString());
  }

}
