package com.melvivik.testnav;

/**
 * A platform's client-side lock: NativeSecurityHook on Windows, TestNavMacProvider on the Mac.
 */
public interface LockProvider {

    int showTNWindow(String windowName);

    int closeTNWindow();

    int setBlackList(Object[] blackList);

    int checkForBlackList();

    void setUseHttps(boolean use);

    void startHttpServer();

    String getVersion();

    boolean checkUrls(String[] list);

    boolean isHttpsEnabled();
}
