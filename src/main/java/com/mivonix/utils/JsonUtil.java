/*
 * Converts between JSON text and Java objects. Gson does the whole-object work, and org.json does
 * the single-value reads and the raw field patch in toClass.
 */
package com.mivonix.utils;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.lang.reflect.Field;

public class JsonUtil {

	/** The text as a JSONObject, or null when it is not a JSON object. */
	public static JSONObject eval(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	/** The value's text, or "" when obj is null or has no such value. */
	public static String getString(JSONObject obj, String key) {
		// isNull is true both for a missing key and for a JSON null.
		if (obj == null || obj.isNull(key))
			return "";
		// optString gives numbers and booleans as text, such as "12".
		return obj.optString(key);
	}

	public static String toJson(Object obj) {
		return new Gson().toJson(obj);
	}

	/**
	 * Gson fills the object; then every field of type Object (such as ApiResult.Data) is set
	 * again from org.json, so it holds a JSONObject, JSONArray, String, number or null.
	 */
	public static <T> T toClass(String json, Class<T> cls) throws Exception {
		T obj = new Gson().fromJson(json, cls);
		JSONObject raw = new JSONObject(json);
		// getFields lists public fields only, inherited ones included; other fields keep what Gson
		// set.
		for (Field field : cls.getFields()) {
			if (field.getType() == Object.class && raw.has(field.getName())) {
				Object value = raw.get(field.getName());
				// Example: {"Data":{"a":1}} leaves Data as a JSONObject rather than Gson's map.
				field.set(obj, value == JSONObject.NULL ? null : value);
			}
		}
		return obj;
	}
}
