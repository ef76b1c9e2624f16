// Stand-in for the embedded browser library (older API): a JavaScript value wrapping a Java value (or undefined).
package com.teamdev.jxbrowser.chromium;

public class JSValue {

    static final JSValue UNDEFINED = new JSValue(null);

    private final Object value;

    JSValue() {
        this.value = this;
    }

    JSValue(Object value) {
        this.value = value;
    }

    static JSValue of(Object value) {
        return value instanceof JSValue ? (JSValue) value : new JSValue(value);
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public double getNumberValue() {
        return isNumber() ? ((Number) value).doubleValue() : Double.NaN;
    }

    public String getStringValue() {
        return value instanceof String ? (String) value : null;
    }

    public boolean isUndefined() {
        return this == UNDEFINED;
    }

    public boolean isNull() {
        return value == null && this != UNDEFINED;
    }

    public JSObject asObject() {
        return (JSObject) this;
    }
}
