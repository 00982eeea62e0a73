/*
 * Converts between packed Android colour ints and float arrays of {hue in degrees, saturation,
 * lightness}, where the third value is the mean of the largest and smallest channel. hsvToRgb
 * reads such an array and rgbToHsv writes one in place.
 */
package com.dalvarix.android.utilities;

import android.graphics.Color;

public final class ColorConverter {

	public static int hsvToRgb(float[] hsv) {
		float h = hsv[0];
		float s = hsv[1];
		float v = hsv[2];

		// Worked example {120, 1, 0.5}: c = (1 - |1 - 1|) * 1 = 1, x = 1 * (1 - |2 % 2 - 1|) = 0,
		// m = 0.5 - 0.5 = 0, sector 2 gives r 0, g 255, b 0, pure green.
		float c = (1 - Math.abs(2 * v - 1)) * s;
		float x = c * (1 - Math.abs((h / 60) % 2 - 1));
		float m = v - c / 2;

		int r = 0;
		int g = 0;
		int b = 0;

		// The hue picks one of six 60-degree sectors; a hue of exactly 360 gives 6, which shares
		// sector 5's formulas.
		switch ((int) h / 60) {
		case 0:
			r = Math.round((c + m) * 255);
			g = Math.round((x + m) * 255);
			b = Math.round(m * 255);
			break;

		case 1:
			r = Math.round((x + m) * 255);
			g = Math.round((c + m) * 255);
			b = Math.round(m * 255);
			break;

		case 2:
			r = Math.round(m * 255);
			g = Math.round((c + m) * 255);
			b = Math.round((x + m) * 255);
			break;

		case 3:
			r = Math.round(m * 255);
			g = Math.round((x + m) * 255);
			b = Math.round((c + m) * 255);
			break;

		case 4:
			r = Math.round((x + m) * 255);
			g = Math.round(m * 255);
			b = Math.round((c + m) * 255);
			break;

		case 5:
		case 6:
			r = Math.round((c + m) * 255);
			g = Math.round(m * 255);
			b = Math.round((x + m) * 255);
			break;

		}

		// Rounding can step just outside 0 to 255, so each channel is clamped before packing.
		r = Math.max(0, Math.min(255, r));
		g = Math.max(0, Math.min(255, g));
		b = Math.max(0, Math.min(255, b));

		return Color.rgb(r, g, b);
	}

	/**
	 * result must hold at least three elements; for (255, 0, 0) it receives {0, 1, 0.5}.
	 */
	public static void rgbToHsv(int red, int green, int blue, float[] result) {
		float r = red / 255.0f;
		float g = green / 255.0f;
		float b = blue / 255.0f;

		float cmax = Math.max(r, Math.max(g, b));
		float cmin = Math.min(r, Math.min(g, b));

		float delta = cmax - cmin;

		float h = 0;
		float s = 0;
		float l = (cmax + cmin) / 2;

		if (cmax == cmin) {
			h = 0;
		} else if (cmax == r) {
			// Java % keeps the sign, so 6 is added first to keep hue non-negative: (255, 0, 51)
			// gives 5.8 * 60 = 348 degrees.
			h = ((g - b) / delta + 6) % 6;
		} else if (cmax == g) {
			h = (b - r) / delta + 2;
		} else {
			h = (r - g) / delta + 4;
		}

		// Equal channels mean black, white or a grey; for black and white the divisor below would
		// be 0, so these cases set saturation 0 and never divide.
		if (cmax == cmin) {
			s = 0;
		} else {
			s = delta / (1 - Math.abs(2 * l - 1));
		}

		result[0] = (h * 60) % 360;
		result[1] = s;
		result[2] = l;
	}
}
