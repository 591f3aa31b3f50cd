/*
 * Reports decode outcomes: success carries the ZXing result, its source and a scaled bitmap, while
 * failure carries only the source.
 */
package www.comradesoftware.emaibao_library.zxing.qrcode.decode;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;

public interface DecodeListener extends ResultPointCallback{
	void onDecodeSuccess(Result result, LuminanceSource source, Bitmap scaledBitmap);
	void onDecodeFailed(LuminanceSource source);
}
