// Stand-in for the embedded browser library: a span of time in seconds.
package com.teamdev.jxbrowser.time;

public final class Timestamp {

    private final long seconds;

    private Timestamp(long seconds) {
        this.seconds = seconds;
    }

    public static Timestamp fromSeconds(long seconds) {
        return new Timestamp(seconds);
    }

    @Override
    public String toString() {
        return seconds + "s";
    }
}
