package com.melvivik.testnav;

/**
 * Converts between the volume percentages the page uses and the 0.0 to 1.0 volume scale of the
 * native volume calls.
 */
public final class PageHelper {

    private PageHelper() {
    }

    public static Integer toPercent(double volume) {
        return (int) Math.round(volume * 100);
    }

    public static double fromPercent(int percent) {
        return percent / 100.0;
    }
}
