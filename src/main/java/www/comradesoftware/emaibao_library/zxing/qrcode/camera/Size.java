/*
 * Immutable pixel dimensions; equals is not overridden, so compare width and height directly.
 */
package www.comradesoftware.emaibao_library.zxing.qrcode.camera;

/**
 * Width and height of a camera preview frame, in pixels.
 */
public class Size {
	public final int width;
	public final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
