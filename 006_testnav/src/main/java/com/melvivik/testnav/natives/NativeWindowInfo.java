/*
 * Pair of a window's text and its owning process, set once in the constructor and read back
 * through two getters with no setters.
 */
package com.melvivik.testnav.natives;

public class NativeWindowInfo {
    private String windowText;
    private String windowProcess;

    public NativeWindowInfo(String windowText, String windowProcess) {
        this.windowText = windowText;
        this.windowProcess = windowProcess;
    }

    public String getWindowText() {
        return this.windowText;
    }

    public String getWindowProcess() {
        return this.windowProcess;
    }

}
