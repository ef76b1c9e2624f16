package com.melvivik.testnav;

/**
 * Converts between the native volume scalar (0.0 to 1.0) and a percentage (0 to 100).
 */
public final class Units {

	private Units() {
	}

	public static Integer toPercent(double scalar) {
		return (int) Math.round(scalar * 100);
	}

	public static double fromPercent(int percent) {
		return percent / 100.0;
	}
}
