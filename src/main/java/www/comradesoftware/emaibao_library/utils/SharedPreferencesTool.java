/*
 * Every read and write goes through one private preferences file, looked up again on each call.
 * Writes use commit, so they block until stored, and getAll returns every entry in that file.
 */
package www.comradesoftware.emaibao_library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * One preferences file holding only string values (server history and the chosen server).
 */
public class SharedPreferencesTool {
    private static final String FILE_NAME = "share_data";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key is absent.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // commit is synchronous and its boolean result is dropped; putting a null value removes
        // the key.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }

    public static Map<String, ?> getAll(Context context) {
        return getPreferences(context).getAll();
    }
}
