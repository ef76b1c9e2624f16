// Stand-in for the embedded browser library (older API): names the stand-in's version.
package com.teamdev.jxbrowser.chromium;

public final class ProductInfo {

    private ProductInfo() {
    }

    public static String getVersion() {
        return "6.0-standin";
    }
}
