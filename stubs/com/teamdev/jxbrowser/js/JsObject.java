// Stand-in for the embedded browser library: a JavaScript object as a map of property names to Java values.
package com.teamdev.jxbrowser.js;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsObject {

    static final Logger LOG = LoggerFactory.getLogger("jxbrowser.standin");

    private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<>());

    @SuppressWarnings("unchecked")
    public <T> Optional<T> property(String name) {
        return Optional.ofNullable((T) properties.get(name));
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
        LOG.info("putProperty: {} = {}", name, value);
    }
}
