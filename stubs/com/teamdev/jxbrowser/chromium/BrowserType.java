// Stand-in for the embedded browser library (older API): the browser kind the program asks for.
package com.teamdev.jxbrowser.chromium;

public enum BrowserType {
    HEAVYWEIGHT
}
