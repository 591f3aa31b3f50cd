/*
 * Callback that receives raw preview frame bytes together with the frame's size.
 */
package www.comradesoftware.emaibao_library.zxing.qrcode.camera;

/**
 * 接收图像帧用来生成 代表帧源图片的结构
 *
 */
public interface PreviewFrameShotListener {
	void onPreviewFrame(byte[] previewFrame, Size previewSize);
}
