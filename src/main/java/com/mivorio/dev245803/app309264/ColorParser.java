package com.mivorio.dev245803.app309264;

/**
 * Reads colours written as "#RRGGBB" (opaque) or "#AARRGGBB".
 */
public class ColorParser {

	/**
	 * Returns the colour as 0xAARRGGBB. Throws IllegalArgumentException for any other form.
	 */
	public static int parseColor(String color) {
		if (color == null || !color.startsWith("#") || (color.length() != 7 && color.length() != 9)) {
			throw new IllegalArgumentException("Not a colour: " + color);
		}
		// Built in a long; the cast keeps the low 32 bits, so "#80FF0000" gives 0x80FF0000, a
		// negative int.
		long value = 0;
		for (int i = 1; i < color.length(); i++) {
			int digit = Character.digit(color.charAt(i), 16);
			if (digit < 0) {
				throw new IllegalArgumentException("Not a colour: " + color);
			}
			value = value * 16 + digit;
		}
		if (color.length() == 7) {
			value |= 0xFF000000L;
		}
		return (int)value;
	}
}
