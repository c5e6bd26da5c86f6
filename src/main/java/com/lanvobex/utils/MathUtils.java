package com.lanvobex.utils;

public final class MathUtils {
	private MathUtils() {
	}

	/** Limits value to the range [min, max]. */
	public static float clamp(float value, float min, float max) {
		// If min exceeds max, min wins: clamp(5, 3, 1) gives 3.
		return Math.max(min, Math.min(max, value));
	}
}
