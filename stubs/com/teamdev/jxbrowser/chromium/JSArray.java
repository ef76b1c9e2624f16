// Stand-in for the embedded browser library (older API): a JavaScript array, a JSObject whose keys are "0".."n-1".
package com.teamdev.jxbrowser.chromium;

public class JSArray extends JSObject {

    public JSValue get(int index) {
        String key = String.valueOf(index);
        return hasProperty(key) ? JSValue.of(property(key)) : JSValue.UNDEFINED;
    }

    public int length() {
        int length = 0;
        while (hasProperty(String.valueOf(length))) {
            length++;
        }
        return length;
    }
}
