/*
 * Static helpers with no shared state; each method stands alone. The stream-based ones meet in
 * readAll: httpGet, download and getFile2byte all buffer a whole body or file in memory through
 * it, and md5File builds on getFile2byte. The dialog, toast and soft-keyboard helpers touch the UI
 * and need a Context.
 */
package com.mivonix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared chores: strings, files, hashes, HTTP, timers, handlers and simple dialogs.
 */
public class Helper {

	public static boolean isEmpty(String str) {
		// Only null and "" count as empty; " " does not.
		return str == null || str.length() == 0;
	}

	public static String obj2Str(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * Fills "{0}", "{1}" ... with the arguments' text (null gives ""). Quotes are left as they
	 * are, so SQL such as "name='{0}'" keeps its quotes.
	 */
	public static String format(String str, Object... args) {
		// Example: format("a{0}b{2}", "x") gives "axb{2}", because an index past the arguments
		// keeps its placeholder.
		Matcher m = Pattern.compile("\\{(\\d+)\\}").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int i = Integer.parseInt(m.group(1));
			String value = i < args.length ? obj2Str(args[i]) : m.group();
			// quoteReplacement stops a $ or \ in the value from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Lowercase hex MD5 of the UTF-8 bytes. */
	public static String md5(String str) {
		// UTF-8 is fixed, so the hash does not depend on the device's default charset.
		return md5(str.getBytes(Charset.forName("UTF-8")));
	}

	/** Lowercase hex MD5 of a file, or null when there is no file. */
	public static String md5File(String path) {
		byte[] data = getFile2byte(path);
		return data == null ? null : md5(data);
	}

	private static String md5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns a negative byte such as -1 into 255, printed as "ff"; the 16
				// digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
	}

	/** GET the url and return the body text, read in charset (UTF-8 when null). */
	public static String httpGet(String url, String charset) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			// getInputStream throws an IOException for status codes of 400 and above, so only
			// successful bodies are read.
			InputStream in = conn.getInputStream();
			try {
				// An empty charset also falls back to UTF-8, since isEmpty covers "" as well as
				// null.
				return new String(readAll(in), isEmpty(charset) ? "UTF-8" : charset);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Saves the url's body to path; mkdirs makes the missing parent folders first. */
	public static void download(String url, String path, boolean mkdirs) throws IOException {
		File file = new File(path);
		// getParentFile is null for a bare file name, which needs no folder.
		if (mkdirs && file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			try {
				// The whole body is read before the file is opened, so a failed download leaves
				// any existing file untouched.
				byte[] data = readAll(in);
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Runs r after ms on a new background thread. */
	public static void setTimeout(Runnable r, long ms) {
		setTimeout(r, ms, true);
	}

	/** Runs r after ms: on a new background thread when newThread, else on the main looper. */
	public static void setTimeout(final Runnable r, final long ms, boolean newThread) {
		if (newThread) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(ms);
					} catch (InterruptedException e) {
						// An interrupt during the wait cancels the run.
						return;
					}
					r.run();
				}
			}).start();
		} else {
			// r runs on the UI thread, so it must not block.
			new Handler(Looper.getMainLooper()).postDelayed(r, ms);
		}
	}

	public static Timer createTimer(TimerTask task, long delay, long period) {
		// Timer's thread is not a daemon and keeps running until the caller cancels the returned
		// timer; schedule repeats with a fixed delay of period ms after each run.
		Timer timer = new Timer();
		timer.schedule(task, delay, period);
		return timer;
	}

	public static void sendHandler(Handler handler, int what) {
		sendHandler(handler, what, null);
	}

	public static void sendHandler(Handler handler, int what, Object obj) {
		// obtainMessage takes a Message from the shared pool instead of allocating one.
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	/** Toast.LENGTH_LONG for more than 2000 ms, else LENGTH_SHORT. */
	public static void toast(Context ctx, String text, int ms) {
		// Exactly 2000 ms, as toast_2s passes, still gives the short length.
		Toast.makeText(ctx, text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void toast_2s(Context ctx, String text) {
		toast(ctx, text, 2000);
	}

	public static void alert(Context ctx, String text) {
		new AlertDialog.Builder(ctx).setMessage(text).setPositiveButton("确定", null).show();
	}

	/** A list to choose from; listener gets the chosen index. */
	public static void alert(Context ctx, String[] items, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(ctx).setItems(items, listener).show();
	}

	public static void confirm(Context ctx, String text, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(ctx).setMessage(text).setPositiveButton("确定", okListener)
				.setNegativeButton("取消", null).show();
	}

	public static void showSoftInput(Context ctx, View view) {
		if (view == null)
			return;
		// The keyboard is shown for the focused view, so focus is taken first.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftInput(Context ctx, View view) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** The view, or null when obj is not a View. */
	public static View obj2View(Object obj) {
		return obj instanceof View ? (View) obj : null;
	}

	/** A map of the entries' texts when obj is a Map, else null. */
	public static Map<String, String> obj2Map1(Object obj) {
		if (!(obj instanceof Map))
			return null;
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
			// Keys go through obj2Str, so a null key becomes "" and clashes with a real "" key;
			// the later entry wins.
			map.put(obj2Str(entry.getKey()), obj2Str(entry.getValue()));
		}
		return map;
	}

	public static void startActivity(Context ctx, Class<?> cls) {
		ctx.startActivity(new Intent(ctx, cls));
	}

	public static String getUniqueID(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** relative (e.g. "/advert/001.jpg") under the app's files folder. */
	public static String getFullFilePath(Context ctx, String relative) {
		// File(parent, child) resolves child under parent even when child starts with a slash.
		return new File(ctx.getFilesDir(), relative).getPath();
	}

	/** The file's bytes, or null when there is no such file or it cannot be read. */
	public static byte[] getFile2byte(String path) {
		File file = new File(path);
		// isFile is false for folders and for missing paths alike.
		if (!file.isFile())
			return null;
		try {
			InputStream in = new FileInputStream(file);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Everything left in the stream; the caller closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads until -1, so a stream that never ends blocks here.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Decodes image bytes; null when obj is not a byte array. */
	public static Bitmap obj2Bitmap(Object obj) {
		if (!(obj instanceof byte[]))
			return null;
		byte[] data = (byte[]) obj;
		// decodeByteArray gives null when the bytes are not an image it can read.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static void throwEx(String text) throws Exception {
		throw new Exception(text);
	}

	/** "yyyy-MM-dd HH:mm:ss"; null for an empty string. */
	public static Date parseDate(String str) throws ParseException {
		if (isEmpty(str))
			return null;
		// A fresh SimpleDateFormat is made per call because one instance must not be shared
		// between threads; text that does not match the pattern throws ParseException.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
	}

	public static byte[] str2Gbk(String str) {
		// Characters that GBK cannot encode become the charset's replacement byte.
		return str.getBytes(Charset.forName("GBK"));
	}

	public static String strURLDecoder(String str) throws UnsupportedEncodingException {
		// A '+' decodes to a space, as in form encoding.
		return URLDecoder.decode(str, "UTF-8");
	}
}
