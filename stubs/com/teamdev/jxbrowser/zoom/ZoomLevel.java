// Stand-in for the embedded browser library: the zoom levels, each a scale factor (P_100 is 1.0).
package com.teamdev.jxbrowser.zoom;

import java.util.List;

public final class ZoomLevel {

    public static final ZoomLevel P_25 = new ZoomLevel(25);
    public static final ZoomLevel P_33 = new ZoomLevel(33);
    public static final ZoomLevel P_50 = new ZoomLevel(50);
    public static final ZoomLevel P_67 = new ZoomLevel(67);
    public static final ZoomLevel P_75 = new ZoomLevel(75);
    public static final ZoomLevel P_90 = new ZoomLevel(90);
    public static final ZoomLevel P_100 = new ZoomLevel(100);
    public static final ZoomLevel P_110 = new ZoomLevel(110);
    public static final ZoomLevel P_125 = new ZoomLevel(125);
    public static final ZoomLevel P_150 = new ZoomLevel(150);
    public static final ZoomLevel P_175 = new ZoomLevel(175);
    public static final ZoomLevel P_200 = new ZoomLevel(200);
    public static final ZoomLevel P_250 = new ZoomLevel(250);
    public static final ZoomLevel P_300 = new ZoomLevel(300);
    public static final ZoomLevel P_400 = new ZoomLevel(400);
    public static final ZoomLevel P_500 = new ZoomLevel(500);

    private static final List<ZoomLevel> VALUES = List.of(P_25, P_33, P_50, P_67, P_75, P_90, P_100, P_110,
            P_125, P_150, P_175, P_200, P_250, P_300, P_400, P_500);

    private final int percent;

    private ZoomLevel(int percent) {
        this.percent = percent;
    }

    public static List<ZoomLevel> values() {
        return VALUES;
    }

    public double value() {
        return percent / 100.0;
    }

    @Override
    public String toString() {
        return percent + "%";
    }
}
