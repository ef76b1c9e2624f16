/*
 * Settings contract exposing mode flags, start and launch URLs, proxy host and user agent, with
 * setters for the server bridge and debug mode.
 */
package com.melvivik.testnav;

public interface AppSettings {

    boolean isEnabled();

    boolean isOffline();

    String getStartPage();

    String getLaunchUrl();

    void setProvider(ServerBridge prov);

    boolean isTestMode();

    boolean isStrict();

    boolean isLocalOnly();

    String getProxyHost();

    String getUserAgent();

    void setDebugMode(boolean debugMode);


}
