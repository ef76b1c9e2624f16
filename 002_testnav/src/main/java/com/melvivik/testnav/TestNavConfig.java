package com.melvivik.testnav;

/**
 * Contains cross-cutting settings including whether or not the proxy is in use
 *
 */
public interface TestNavConfig {

    /**
     * Gets whether or not the proxy is enabled
     * @return [true/false] True if the proxy is enabled, false otherwise
     */
    boolean isProxyEnabled();

    /**
     * Gets whether or not logging is enabled
     * @return [true/false] True if logging is enabled, false otherwise
     */
    boolean isLoggingEnabled();

    /**
     * Gets the host portion of the proxy
     * @return The host of the proxy
     */
    String getProxyHost();

    /**
     * Gets the port portion of the proxy
     * @return The port of the proxy
     */
    String getProxyPort();

    /**
     * Gives the config a reference to the server bridge
     * @param serverBridge The server bridge
     */
    void setService(RequestDispatcher serverBridge);

    /**
     * Checks if the cache is enabled
     * @return [true|false] True if the cache is enabled, false otherwise
     */
    boolean isCacheEnabled();

    /**
     * Checks if the application is running in offline mode
     * @return [true|false] True if offline, false if online mode
     */
    boolean isOffline();

    /**
     * Checks if running in test mode
     * @return [true|false] True if in test mode, false if running in a non-test mode
     */
    boolean isTestMode();

    /**
     * Gets the user agent to identify the client making either a GET/POST
     * @return String the user agent
     */
    String getUserAgent();

    /**
     * Gets the base URL
     * @return Base URL for the application
     */
    String getBaseUrl();

}
