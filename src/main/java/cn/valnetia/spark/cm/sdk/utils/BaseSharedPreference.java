/*
 * Wraps one private SharedPreferences file, chosen by name at construction, with string and
 * boolean reads and two styles of write. The writes that return boolean use commit(), which writes
 * to disk before returning and reports whether it succeeded. The async ones use apply(), which
 * updates memory at once and persists in the background with no result. A read made right after an
 * async write still sees the new value.
 */
package cn.valnetia.spark.cm.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存储基类
 */
public class BaseSharedPreference {
    private final SharedPreferences preferences;

    public BaseSharedPreference(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean syncSaveString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * Despite lacking the sync prefix, this commits synchronously, just like syncSaveString.
     */
    public boolean saveBoolean(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public void asyncSaveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void asyncSaveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removal also goes through apply(), so it is not yet on disk when the method returns.
     */
    public void asyncRemove(String key) {
        preferences.edit().remove(key).apply();
    }
}
