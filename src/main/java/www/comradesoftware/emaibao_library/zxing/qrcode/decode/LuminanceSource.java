/*
 * Feeds ZXing straight from the preview buffer with no cropping or rotation: row y starts at y *
 * width, so the frame must be exactly width pixels wide, and renderThumbnail samples the same
 * plane into a grey bitmap.
 */
package www.comradesoftware.emaibao_library.zxing.qrcode.decode;

import android.graphics.Bitmap;

/**
 * A camera preview frame in YUV (NV21, the preview's default format) as ZXing's luminance source:
 * the first width * height bytes, the Y plane, are the luminance; the chroma that follows is not
 * read.
 */
public class LuminanceSource extends com.google.zxing.LuminanceSource {
	/** The longer side of the picture renderThumbnail makes stays below twice this. */
	private static final int THUMBNAIL_SIDE = 320;

	private final byte[] yuvData;

	public LuminanceSource(byte[] yuvData, int width, int height) {
		super(width, height);
		this.yuvData = yuvData;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		int width = getWidth();
		// A caller's buffer is reused when it is long enough, so scanning a frame row by row need
		// not allocate a new array per row.
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		System.arraycopy(yuvData, y * width, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix() {
		int area = getWidth() * getHeight();
		// When the buffer holds only the Y plane it is returned as is, without a copy, so callers
		// share it with this object.
		if (yuvData.length == area) {
			return yuvData;
		}
		byte[] matrix = new byte[area];
		System.arraycopy(yuvData, 0, matrix, 0, area);
		return matrix;
	}

	/**
	 * The frame as a grey picture, shrunk by a whole factor so that it stays small enough to go
	 * into an Intent.
	 */
	public Bitmap renderThumbnail() {
		int width = getWidth();
		int height = getHeight();
		// For 1280x720, step = max(1, 1280 / 320) = 4, giving a 320x180 thumbnail; for 480x320,
		// 480 / 320 = 1, so the frame stays full size.
		int step = Math.max(1, Math.max(width, height) / THUMBNAIL_SIDE);
		int thumbWidth = width / step;
		int thumbHeight = height / step;
		int[] pixels = new int[thumbWidth * thumbHeight];
		for (int y = 0; y < thumbHeight; y++) {
			// Only every step-th row and column is read; neighbouring pixels are skipped, not
			// averaged.
			int inputOffset = y * step * width;
			for (int x = 0; x < thumbWidth; x++) {
				int grey = yuvData[inputOffset + x * step] & 0xff;
				// Multiplying by 0x010101 copies the grey value into red, green and blue, so 0x80
				// becomes 0xFF808080 with full alpha.
				pixels[y * thumbWidth + x] = 0xFF000000 | (grey * 0x00010101);
			}
		}
		return Bitmap.createBitmap(pixels, thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
	}
}
