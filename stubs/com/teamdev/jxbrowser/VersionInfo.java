// Stand-in for the embedded browser library: names the stand-in's version and the Chromium version it reports.
package com.teamdev.jxbrowser;

public final class VersionInfo {

    private VersionInfo() {
    }

    public static String version() {
        return "7.0-standin";
    }

    public static String chromiumVersion() {
        return "120.0.6099.71";
    }
}
