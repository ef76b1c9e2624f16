/*
 * Read-only holder pairing a window's text with its process name; both values are stored as given,
 * including null.
 */
package com.melvivik.testnav.natives;

public class NativeWindowInfo {

    private String windowText;
    private String windowProcess;

    public NativeWindowInfo(String text, String process) {
        windowText = text;
        windowProcess = process;
    }

    public String getWindowText() {
        return windowText;
    }

    public String getWindowProcess() {
        return windowProcess;
    }

}
