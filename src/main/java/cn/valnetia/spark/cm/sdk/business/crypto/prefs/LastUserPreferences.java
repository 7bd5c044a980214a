/*
 * Keeps one process-wide preferences store, opened with the app context under a fixed name, that
 * holds the last user ID under a single key. getInstance uses double-checked locking on the
 * volatile field. Saving ignores null or blank IDs, and reading returns null until an ID has been
 * saved.
 */
package cn.valnetia.spark.cm.sdk.business.crypto.prefs;

import android.text.TextUtils;

import cn.valnetia.spark.cm.sdk.McmAppContext;
import cn.valnetia.spark.cm.sdk.utils.BaseSharedPreference;

/**
 *
 * 本类用来保存上一个用户的ID
 */
public class LastUserPreferences extends BaseSharedPreference {

    private static volatile LastUserPreferences instance = null;

    private LastUserPreferences() {
        super(McmAppContext.getInstance(), "cn.valnetia.sharedpref.unitid.helper");
    }

    public synchronized void saveLastUserId(String userId) {
        if (userId == null || TextUtils.isEmpty(userId.trim())) {
            return;
        }
        syncSaveString("last_user_id_key", userId);
    }

    public String getLastUserId() {
        return getString("last_user_id_key", null);
    }

    public static LastUserPreferences getInstance() {
        if (instance == null) {
            synchronized (LastUserPreferences.class) {
                if (instance == null) {
                    instance = new LastUserPreferences();
                }
            }
        }
        return instance;
    }
}
