/*
 * Writes info, debug and error lines to android.util.Log, all under the tag fixed at construction,
 * which is "LogEx" by default.
 */
package com.mivonix.utils;

import android.util.Log;

/**
 * android.util.Log under one tag.
 */
public class LogEx {
	private String tag = "LogEx";

	public LogEx() {
	}

	public LogEx(String tag) {
		this.tag = tag;
	}

	/** A method call and its arguments, joined with spaces. */
	public void m(Object... args) {
		StringBuilder sb = new StringBuilder();
		for (Object arg : args) {
			if (sb.length() > 0)
				sb.append(" ");
			// append turns a null argument into "null"; with no arguments an empty line is logged.
			sb.append(arg);
		}
		Log.i(tag, sb.toString());
	}

	public void i(String msg) {
		// Concatenation gives the text "null" for a null message or a null getMessage, so Log
		// always gets a string.
		Log.i(tag, "" + msg);
	}

	public void d(String msg) {
		Log.d(tag, "" + msg);
	}

	public void e(Throwable t) {
		Log.e(tag, "" + t.getMessage(), t);
	}

	public void e(String msg, Throwable t) {
		Log.e(tag, "" + msg, t);
	}
}
