/*
 * Contract for a settings provider that supplies the server name and URL, mode flags, locale and
 * version, and applies them to a RequestDispatcher.
 */
package com.melvivik.testnav;

public interface SettingsSource 
{
    boolean isLockdownEnabled();
    boolean stopServers();
    String getServerName();
    String getServerUrl();
    void applySettings(RequestDispatcher dispatcher);   
    boolean isSecureMode();
    boolean isKioskMode();
    boolean isTestingMode();
    String getLocale();
    String getVersionString();
}
