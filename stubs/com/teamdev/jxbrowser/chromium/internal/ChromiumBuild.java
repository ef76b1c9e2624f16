// Stand-in for the embedded browser library (older API): the Chromium version the stand-in reports.
package com.teamdev.jxbrowser.chromium.internal;

public final class ChromiumBuild {

    private ChromiumBuild() {
    }

    public static String version() {
        return "69.0.3497.100";
    }
}
