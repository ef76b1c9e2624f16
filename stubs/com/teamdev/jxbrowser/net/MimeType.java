// Stand-in for the embedded browser library: a MIME type, equal by value.
package com.teamdev.jxbrowser.net;

public final class MimeType {

    private final String value;

    private MimeType(String value) {
        this.value = value;
    }

    public static MimeType of(String value) {
        return new MimeType(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MimeType && ((MimeType) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
