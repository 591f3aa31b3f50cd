/*
 * Drives the page's ScanQR and WXPay bridge calls through SingleWebActivity.api and checks what
 * follows under Robolectric. ScanQR starts CaptureActivity for a result, or first asks for camera
 * and storage when they are not granted. A decodable preview frame finishes CaptureActivity. Its
 * result intent is handed back to the web activity and must come out as a ScanQRResult JavaScript
 * callback, and the same intent then opens QRCodeResultActivity. WXPay is judged only by whether a
 * log line shows that the payment request was sent. The unified-order test checks PayTask's XML
 * decoding and the MD5 signature of the generated product arguments.
 */
package www.comradesoftware.emaibao_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.mivonix.utils.Helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import www.comradesoftware.emaibao_library.wechat.tools.Constants;
import www.comradesoftware.emaibao_library.wechat.tools.Tools;
import www.comradesoftware.emaibao_library.zxing.qrcode.camera.Size;

/** ScanQR and WXPay from the page's bridge. */
public class ScanPayTest extends AppTestBase {
    /**
     * Both permissions ScanQR needs. scanQR grants them up front, and scanRefusedAndEmptyResult
     * expects exactly this list, in this order, to be requested.
     */
    static final String[] SCAN_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** a 640x480 NV21 preview frame (the camera's preview size) whose Y plane shows text as a QR code */
    static byte[] frame(String text) throws Exception {
        // The code is encoded at the full frame size, so the matrix has exactly one cell per luma
        // byte.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 is a full-size Y plane followed by a half-size interleaved VU plane, so 640*480 +
        // 640*480/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the VU plane carries no colour; the loop below overwrites only
        // the Y bytes.
        Arrays.fill(nv21, (byte) 128);
        // Byte i is pixel (i % 640, i / 640) in row-major order, so i = 641 is x 1, y 1. A set
        // module becomes black (0) and everything else white (255).
        for (int i = 0; i < 640 * 480; i++)
            nv21[i] = (byte) (code.get(i % 640, i / 640) ? 0 : 255);
        return nv21;
    }

    @Test
    public void scanQR() throws Exception {
        // With both permissions granted beforehand, ScanQR goes straight to CaptureActivity
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN_PERMISSIONS);
        SingleWebActivity web = Robolectric.setupActivity(SingleWebActivity.class);
        // This user number must come back as UserNo in the callback's JSON below.
        Global.UserNo = "13900000009";
        // The page's Type and TradeId are expected to be echoed unchanged into the result
        // callback.
        web.api("ScanQR", "{\"Type\":\"2\",\"TradeId\":\"T9\"}", null);
        ShadowActivity.IntentForResult scan = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        capture.onPreviewFrame(new byte[640 * 480 * 3 / 2], new Size(640, 480)); // no code: scanning goes on
        assertFalse(capture.isFinishing());
        // A decodable frame makes the activity set its result and finish.
        capture.onPreviewFrame(frame("订单 T9-001"), new Size(640, 480));
        assertTrue(capture.isFinishing());
        Intent result = shadowOf(capture).getResultIntent();
        // The capture's result code and intent are delivered to the web activity explicitly, as it
        // would receive them on return.
        shadowOf(web).receiveResult(scan.intent, shadowOf(capture).getResultCode(), result);
        // Idling the main looper runs any work queued by the result handling before the evaluated
        // script is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The JSON sits in single quotes inside callback('ScanQRResult', ...), with act, UserNo
        // and QrCodeValue followed by the page's Type and TradeId.
        assertEquals("(function() {callback('ScanQRResult','{\"act\":\"GetQrCodeValue\",\"UserNo\":\"13900000009\","
                        + "\"QrCodeValue\":\"订单 T9-001\",\"Type\":\"2\",\"TradeId\":\"T9\"}');})();",
                shadowOf(web.currentWeb).getLastEvaluatedJavascript());

        // The same result intent also drives QRCodeResultActivity, which must show the decoded
        // text and the bitmap carried under the "bitmap" extra.
        Activity shown = Robolectric.buildActivity(QRCodeResultActivity.class, result).setup().get();
        assertEquals("订单 T9-001", ((TextView) shown.findViewById(R.id.txt_res)).getText().toString());
        Bitmap picture = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.res_img)).getDrawable()).getBitmap();
        // sameAs compares dimensions, config and pixels, so the shown image must be the captured
        // bitmap unchanged.
        assertTrue(picture.sameAs((Bitmap) result.getParcelableExtra("bitmap")));
        shown.findViewById(R.id.result_return_icon).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void scanRefusedAndEmptyResult() throws Exception {
        SingleWebActivity web = Robolectric.setupActivity(SingleWebActivity.class);
        web.api("ScanQR", "{\"Type\":\"1\",\"TradeId\":\"\"}", null);
        // Without granted permissions, ScanQR asks for both at once instead of starting the
        // scanner.
        assertEquals(Arrays.asList(SCAN_PERMISSIONS), Arrays.asList(shadowOf(web).getLastRequestedPermission().requestedPermissions));
        // Taking the request off the queue means the null check after the denial sees only what
        // the denial itself started.
        shadowOf(web).getNextStartedActivityForResult(); // the system's permission request
        // A denial must show the refusal toast and start nothing.
        web.onRequestPermissionsResult(0, SCAN_PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("您拒绝授权,会导致应用无法正常使用，可以在系统设置中重新开启权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web).getNextStartedActivityForResult());
        // A later grant with the same request code starts the scanner without a fresh ScanQR call.
        web.onRequestPermissionsResult(0, SCAN_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(), shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // An empty "result" extra counts as no order found: an error dialog is shown, and its
        // positive button closes the activity.
        Activity shown = Robolectric.buildActivity(QRCodeResultActivity.class, new Intent().putExtra("result", "")).setup().get();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("没有找到订单或者二维码错误！", shadowOf(error).getMessage());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click queued, before the test checks that the activity is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isFinishing());
    }

    /**
     * Tells whether any log message so far begins with "sendReq", the marker used here for a
     * request having gone to the WeChat SDK. String.valueOf turns a null message into "null", so
     * it never throws. The log is cleared before the first check.
     */
    private static boolean sent() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (String.valueOf(item.msg).startsWith("sendReq")) return true;
        return false;
    }

    @Test
    public void wxPay() {
        SingleWebActivity web = Robolectric.setupActivity(SingleWebActivity.class);
        // The %s slot is the prepayid, the only field that differs between the two calls.
        String order = "{\"appid\":\"wx0\",\"noncestr\":\"n1\",\"partnerid\":\"p1\",\"timestamp\":\"1700000000\",\"prepayid\":\"%s\",\"sign\":\"S\",\"package\":\"Sign=WXPay\"}";
        ShadowLog.clear();
        // An empty prepayid must stop the request before it reaches the SDK.
        web.api("WXPay", String.format(order, ""), null);
        assertFalse(sent());
        web.api("WXPay", String.format(order, "wx2017"), null);
        assertTrue(sent()); // the SDK's sendReq ran; with no WeChat app it returns false and nothing is paid
    }

    @Test
    public void unifiedOrder() throws Exception {
        SingleWebActivity web = Robolectric.setupActivity(SingleWebActivity.class);
        PayTask pay = new PayTask(web);
        // CDATA sections and plain elements must both decode to their text, giving a flat map from
        // element name to value.
        Map<String, String> answer = pay.decodeXml("<xml><return_code><![CDATA[SUCCESS]]></return_code>"
                + "<result_code>SUCCESS</result_code><prepay_id><![CDATA[wx2017]]></prepay_id></xml>");
        // Copying into a TreeMap sorts the keys, so the string does not depend on the returned
        // map's order.
        assertEquals("{prepay_id=wx2017, result_code=SUCCESS, return_code=SUCCESS}", new TreeMap<>(answer).toString());

        // genProductArgs gives the unified-order request as XML, so decodeXml is reused to read
        // its fields back.
        Map<String, String> order = new TreeMap<>(pay.decodeXml(Tools.genProductArgs(web)));
        // With the sign removed, the remaining keys, already sorted by the TreeMap, are exactly
        // the signed fields.
        String sign = order.remove("sign");
        assertEquals("[appid, body, mch_id, nonce_str, notify_url, out_trade_no, spbill_create_ip, total_fee, trade_type]",
                order.keySet().toString());
        // Rebuilds the signature as key=value pairs in ascending key order, each followed by &,
        // then "key=" and Constants.API_KEY; the MD5 of that, upper-cased, must equal the sign.
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : order.entrySet())
            signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
        assertEquals(Helper.md5(signed + "key=" + Constants.API_KEY).toUpperCase(), sign);

        pay.startPay(); // its HTTPS host has no stand-in: the post fails and the empty answer is ignored
        // A progress dialog must be showing while the order is posted, and it must close once the
        // failed post returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(pay.resultunifiedorder);
    }
}
