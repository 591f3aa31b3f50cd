/*
 * Prepares a bitmap for a receipt printer: compressPic shrinks it to the paper width, then
 * draw2PxPoint packs it into one raster print command at one bit per pixel.
 */
package com.mivonix.utils;

import android.graphics.Bitmap;

/**
 * Bitmaps for ESC/P printers.
 */
public class PicFromPrintUtils {
	/** Printable width of a 58 mm receipt printer in dots (48 mm at 8 dots per mm). */
	public static final int PRINTER_WIDTH = 384;

	/** Scales a bitmap wider than the printer down to PRINTER_WIDTH, keeping its proportions. */
	public static Bitmap compressPic(Bitmap bitmap) {
		if (bitmap.getWidth() <= PRINTER_WIDTH)
			return bitmap;
		// Example: 800 x 600 becomes 384 x 288; Math.max keeps a very wide, thin image at least
		// one row high.
		int height = Math.max(1, bitmap.getHeight() * PRINTER_WIDTH / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, PRINTER_WIDTH, height, true);
	}

	/**
	 * GS v 0 raster image: 1D 76 30 00 xL xH yL yH, then each row as (width + 7) / 8 bytes,
	 * leftmost pixel in the high bit, 1 for a dark pixel. Transparent pixels count as white.
	 */
	public static byte[] draw2PxPoint(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int rowBytes = (width + 7) / 8;
		byte[] data = new byte[8 + rowBytes * height];
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = 0x00;
		// The width field counts bytes per row, not pixels: a width of 384 pixels gives 48.
		data[4] = (byte) (rowBytes & 0xff);
		data[5] = (byte) ((rowBytes >> 8) & 0xff);
		data[6] = (byte) (height & 0xff);
		data[7] = (byte) ((height >> 8) & 0xff);
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (isDark(pixels[y * width + x])) {
					// Example: x = 10 lands in row byte 1 with mask 0x20; pad bits past the width
					// stay 0, so they print white.
					data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}

	/** Opaque (alpha 128 or more) and of luminance below 128. */
	static boolean isDark(int color) {
		// The unsigned shift keeps alpha positive, because the sign bit of an int colour holds
		// alpha's top bit.
		int a = (color >>> 24) & 0xff;
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		// The weights sum to 1000; opaque grey 127,127,127 gives 127 and prints, while 128,128,128
		// does not.
		return a >= 128 && (r * 299 + g * 587 + b * 114) / 1000 < 128;
	}
}
