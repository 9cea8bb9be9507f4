/*
 * Keeps string key/value pairs for contact import in a per-profile SharedPreferences file, with
 * save, read-all and clear operations. The file name is a prefix plus the current profile id,
 * recomputed on every access.
 */
package com.norviro.freefly881.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norviro.freefly881.lib.FreeFlyApplication;

import java.util.HashMap;

public class ImportContactUtils {
    public static String IMPORT_CONTACTS_SHARED_PREFERENCE_NAME = "import_settings" + FreeFlyApplication.getInstance().getProfileId();

    public static void saveData(Context ctx, HashMap<String, String> map) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        for (String s : map.keySet()) {
            editor.putString(s, map.get(s));
        }
        // apply updates memory at once and writes to disk asynchronously.
        editor.apply();
    }

    public static HashMap<String, String> getData(Context ctx) {
        SharedPreferences pref = getSharedPreferences(ctx);
        HashMap<String, String> map;
        try {
            // getAll returns every stored entry. The unchecked cast does not verify that the
            // values are strings, and the returned map should not be modified. If the call throws,
            // an empty map is returned instead.
            map = (HashMap<String, String>) pref.getAll();
        } catch (Exception e) {
            map = new HashMap<>();
        }
        return map;
    }

    public static void clearData(Context ctx) {
        getSharedPreferences(ctx).edit().clear().apply();
    }

    private static SharedPreferences getSharedPreferences(Context ctx) {
        renewPreferenceName();
        // MODE_MULTI_PROCESS asks the platform to reload the file when it is opened, so writes
        // from other processes become visible.
        return ctx.getSharedPreferences(IMPORT_CONTACTS_SHARED_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
    }

    private static void renewPreferenceName() {
        IMPORT_CONTACTS_SHARED_PREFERENCE_NAME = "import_settings" + FreeFlyApplication.getInstance().getProfileId();
    }
}
