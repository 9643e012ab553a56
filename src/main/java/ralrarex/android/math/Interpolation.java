/*
 * Moves a value from a start to an end over a duration, giving the start before time 0 and the end
 * once time reaches the duration. Between them the linear fraction is shifted by a sine term
 * scaled by curve, and the result is clamped so it never leaves the start-to-end range in either
 * direction. The int overload does the same in float and truncates the result.
 */
package ralrarex.android.math;

import ralrarex.android.math2.FloatMath;

public final class Interpolation {
	/**
	 * With curve 0 this is linear: start 10, end 20, duration 4, time 1 gives r 0.25 and 12.5.
	 */
	public static float interpolate(float startValue, float endValue, float duration,
			float currentTime, float curve) {
		float value = 0;
		if (currentTime < 0)
			value = startValue;
		else if (currentTime >= duration)
			value = endValue;
		else {
			float r = currentTime / duration;
			// curve に応じて正弦波分だけ進み具合を膨らませる
			r += FloatMath.sinDegrees(3.1415927f * r * 180.0f / 3.1415927f) * (curve / 314.15927f);
			// The sine argument works out to 180 times r, so the extra term is zero at both ends
			// of the span.
			value = r * (endValue - startValue) + startValue;
			// Clamping depends on direction, since the start may be larger than the end.
			if (startValue < endValue) {
				if (value < startValue)
					value = startValue;
				if (value > endValue)
					value = endValue;
			} else {
				if (value > startValue)
					value = startValue;
				if (value < endValue)
					value = endValue;
			}
		}
		return value;
	}

	public static int interpolate(int startValue, int endValue, int duration, int currentTime,
			int curve) {
		int value = 0;
		if (currentTime < 0)
			value = startValue;
		else if (currentTime >= duration)
			value = endValue;
		else {
			float r = (float) currentTime / duration;
			// curve に応じて正弦波分だけ進み具合を膨らませる
			r += FloatMath.sinDegrees(3.1415927f * r * 180.0f / 3.1415927f) * (curve / 314.15927f);
			// The cast truncates toward zero, e.g. 0 to 10 over 3 at time 1 with curve 0 gives
			// 3.33, stored as 3.
			value = (int) (r * (endValue - startValue) + startValue);
			if (startValue < endValue) {
				if (value < startValue)
					value = startValue;
				if (value > endValue)
					value = endValue;
			} else {
				if (value > startValue)
					value = startValue;
				if (value < endValue)
					value = endValue;
			}
		}
		return value;
	}
}
