// Stand-in for the embedded browser library (older API): a JavaScript object as a map of property names to Java values.
package com.teamdev.jxbrowser.chromium;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JSObject extends JSValue {

    private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<>());

    public void setProperty(String name, Object value) {
        properties.put(name, value);
        Browser.LOG.info("setProperty: {} = {}", name, value);
    }

    Object property(String name) {
        return properties.get(name);
    }

    boolean hasProperty(String name) {
        return properties.containsKey(name);
    }
}
