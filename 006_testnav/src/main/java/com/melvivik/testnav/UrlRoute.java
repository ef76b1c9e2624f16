package com.melvivik.testnav;

/**
 * A UrlRoute maps request paths matching a pattern to a remote base URL,
 * with an optional label.
 */
public final class UrlRoute {

  /**
   * The pattern used to match a given URL.
   */
  private String pattern;

  /**
   * The base URL to pull from when performing the remote request.
   */
  private String routeBaseUrl;

  /**
   * A label to use to distinguish URLs that map to client paths versus
   * server paths.
   */
  private String label;

  /**
   * Create a new UrlRoute with the given pattern, base URL and label.
   * 
   * @param pattern
   *          The pattern to use to match on the request
   * @param routeBaseUrl
   *          The remote base URL
   * @param label
   *          A label for these paths; null or "null" becomes an empty label
   */
  public UrlRoute(String pattern, String routeBaseUrl, String label) {
    this.pattern = pattern;
    this.routeBaseUrl = routeBaseUrl;
    // Trimmed, and the literal text "null" is treated like a null label, so the label is never
    // null.
    this.label = (label != null && !label.equals("null")) ? label.trim()
        : "";
  }

  /**
   * Return the pattern used for matching an original request URL.
   * 
   * @return  A String with the pattern that can be used to check to see if a URL matches.
   */
  public final String getPattern() {
    return pattern;
  }

  /**
   * Return the base URL used for requests matching this route.
   * 
   * @return A String with the remote base URL
   */
  public final String getRouteBaseUrl() {
    return routeBaseUrl;
  }

  /**
   * Return the label associated with the route.
   * 
   * @return An optional label (e.g. "client" or "server")
   */
  public final String getLabel() {
    return label;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    // Covers all three fields, matching equals.
    result = prime * result + ((label == null) ? 0 : label.hashCode());
    result =
        prime * result
            + ((routeBaseUrl == null) ? 0 : routeBaseUrl.hashCode());
    result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    UrlRoute other = (UrlRoute) obj;
    if (label == null) {
      if (other.label != null) {
        return false;
      }
    } else if (!label.equals(other.label)) {
      return false;
    }
    if (routeBaseUrl == null) {
      if (other.routeBaseUrl != null) {
        return false;
      }
    } else if (!routeBaseUrl.equals(other.routeBaseUrl)) {
      return false;
    }
    if (pattern == null) {
      if (other.pattern != null) {
        return false;
      }
    } else if (!pattern.equals(other.pattern)) {
      return false;
    }
    return true;
  }

}
