// Stand-in for the embedded browser library (older API): keeps the Chromium folder, user agent and switches.
package com.teamdev.jxbrowser.chromium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BrowserPreferences {

    private static volatile String chromiumDir;
    private static volatile List<String> chromiumSwitches = List.of();

    private BrowserPreferences() {
    }

    public static void setChromiumDir(String dir) {
        chromiumDir = dir;
        Browser.LOG.info("preferences: chromiumDir={}", dir);
    }

    public static String getChromiumDir() {
        return chromiumDir;
    }

    public static void setUserAgent(String userAgent) {
        Browser.LOG.info("preferences: userAgent={}", userAgent);
    }

    public static List<String> getChromiumSwitches() {
        return new ArrayList<>(chromiumSwitches);
    }

    public static void setChromiumSwitches(String... switches) {
        chromiumSwitches = List.copyOf(Arrays.asList(switches));
        Browser.LOG.info("preferences: switches={}", chromiumSwitches);
    }
}
