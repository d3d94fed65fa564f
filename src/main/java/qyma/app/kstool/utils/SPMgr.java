package qyma.app.kstool.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the app's default SharedPreferences; init(Context) must be called first.
 */
public class SPMgr {

    private static Context context;

    public static void init(Context mcontext) {
        context = mcontext.getApplicationContext();
    }

    // A Boolean default reads a boolean, a String default a string
    public static Object get(String key, Object defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }
}
