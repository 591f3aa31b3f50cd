/*
 * Gathers the unified-order fields in a TreeMap, so iteration runs in ascending key order, which
 * both the signature string and the XML body follow. getRandomString supplies the nonce and the
 * trade number, and Helper.md5 signs the joined pairs.
 */
package www.comradesoftware.emaibao_library.wechat.tools;

import android.content.Context;

import com.mivonix.utils.Helper;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import www.comradesoftware.emaibao_library.R;

/**
 * WeChat Pay helpers: time stamp, nonce and the signed unified-order request.
 */
public class Tools {

	/** seconds since 1970, as WeChat's timestamp field wants */
	public static String getTime() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * Each character is drawn from 62 letters and digits; a length of 0 or less returns an empty
	 * string.
	 */
	public static String getRandomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * The unified-order XML from Constants; sign = upper-case md5 of the parameters sorted by
	 * name as "k=v&...&key=API_KEY".
	 */
	public static String genProductArgs(Context ctx) {
		// TreeMap orders keys as strings (appid, body, mch_id, nonce_str, notify_url,
		// out_trade_no, spbill_create_ip, total_fee, trade_type), so the sign string starts with
		// "appid=" and ends with "trade_type=APP&key=" plus API_KEY.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("appid", Constants.APP_ID);
		params.put("body", ctx.getString(R.string.app_name));
		params.put("mch_id", Constants.MCH_ID);
		params.put("nonce_str", getRandomString(32));
		params.put("notify_url", Constants.NOTIFY_URL);
		params.put("out_trade_no", getRandomString(32));
		params.put("spbill_create_ip", "127.0.0.1");
		params.put("total_fee", "1");
		params.put("trade_type", "APP");

		StringBuilder sign = new StringBuilder();
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Every pair ends in '&', so the key= appended after the loop completes the string
			// with no extra separator.
			sign.append(e.getKey()).append('=').append(e.getValue()).append('&');
			xml.append('<').append(e.getKey()).append('>').append(e.getValue())
					.append("</").append(e.getKey()).append('>');
		}
		sign.append("key=").append(Constants.API_KEY);
		// sign is written after the loop, so it is the only element out of key order and is not
		// part of what it signs.
		xml.append("<sign>").append(Helper.md5(sign.toString()).toUpperCase()).append("</sign></xml>");
		return xml.toString();
	}
}
