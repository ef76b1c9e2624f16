// Stand-in for the embedded browser library: a JavaScript array, a JsObject whose keys are "0".."n-1".
package com.teamdev.jxbrowser.js;

public class JsArray extends JsObject {

    public int length() {
        int length = 0;
        while (hasProperty(String.valueOf(length))) {
            length++;
        }
        return length;
    }

    public <T> T get(int index) {
        return this.<T>property(String.valueOf(index)).orElse(null);
    }
}
