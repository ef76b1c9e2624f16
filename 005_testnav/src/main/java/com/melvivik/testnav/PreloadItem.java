/*
 * Pairs one URL to preload with the tracker it belongs to and, once set, the response headers
 * recorded for it. PreloadTracker reads the URL and headers when the item is marked loaded or
 * failed.
 */
package com.melvivik.testnav;

import java.util.Map;

/**
 * Tracking of an individual preload item.
 */
public final class PreloadItem {
  
  private String url;
  
  private PreloadTracker preload;
  
  /**
   * Null until setItemHeaders is called. The tracker stores whatever value is here when the item
   * is marked, so it must be set before the item is marked loaded or failed.
   */
  private Map itemHeaders;
  
  public PreloadItem (PreloadTracker preload, String url) 
  {
    super();
    this.preload = preload;
    this.url = url;
  }

  
  public final String getUrl() {
    return url;
  }

  
  public final PreloadTracker getPreload() {
    return preload;
  }
  
  public final Map getItemHeaders() {
    return itemHeaders;
  }
  
  public final void setItemHeaders (Map headers) {
    this.itemHeaders = headers;
  }

  
  /**
   * Headers take part in hashing and equality, so setting them after the item is placed in a
   * hash-based collection changes its hash code there.
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((preload == null) ? 0 : preload.hashCode());
    result = prime * result + ((itemHeaders == null) ? 0 : itemHeaders.hashCode());
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    return result;
  }

  
  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PreloadItem other = (PreloadItem) obj;
    if (preload == null) {
      if (other.preload != null)
        return false;
    } else if (!preload.equals(other.preload))
      return false;
    if (itemHeaders == null) {
      if (other.itemHeaders != null)
        return false;
    } else if (!itemHeaders.equals(other.itemHeaders))
      return false;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    return true;
  }

}
