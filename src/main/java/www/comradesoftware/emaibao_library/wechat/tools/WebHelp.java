/*
 * Sends a POST with a UTF-8 JSON body or a plain GET, each with 10-second connect and read
 * timeouts, and read returns the whole response decoded as UTF-8. Both methods disconnect in
 * finally, and network errors or a status of 400 or more reach the caller as exceptions.
 */
package www.comradesoftware.emaibao_library.wechat.tools;

import com.mivonix.utils.Helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls returning the response body as text.
 */
public class WebHelp {

	public static String postJson(String body, URL url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("utf-8"));
			// Closing the output stream finishes the body before read asks for the response.
			out.close();
			return read(conn);
		} finally {
			conn.disconnect();
		}
	}

	public static String getJson(URL url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			return read(conn);
		} finally {
			conn.disconnect();
		}
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// For a GET this call sends the request; it throws IOException when the status is 400 or
		// higher.
		InputStream in = conn.getInputStream();
		try {
			return new String(Helper.readAll(in), "utf-8");
		} finally {
			in.close();
		}
	}
}
