/*
 * Reads and writes per-profile general settings in a private SharedPreferences file: a dial pad
 * tone switch and three media folder paths. The file name is a fixed prefix plus the current
 * profile id, recomputed before every access, so a change of profile switches files on the next
 * call. The static name field only holds the most recently computed value.
 */
package com.norviro.freefly881.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norviro.freefly881.lib.FreeFlyApplication;

import java.util.HashMap;
import java.util.Map;

public class GeneralSettingsUtil {
    /**
     * Computed when the class loads, so the application singleton must already exist by then.
     */
    public static String GENERAL_SETTINGS_SHARED_PREFERENCE_NAME = "general_settings" + FreeFlyApplication.getInstance().getProfileId();

    public static final String DIALPAD_TONES_STATE_KEY = "dialpad_tones";
    public static final String VOICE_MAIL_FOLDER_KEY = "voice_mail_folder";
    public static final String GREETING_FOLDER_KEY = "greeting_messages";
    public static final String RECORDS_FOLDER_KEY = "records_folder";

    /**
     * Tones count as on until a value has been saved.
     */
    public static boolean isDialPadTonesOn(Context ctx) {
        return getSharedPreferences(ctx)
                .getBoolean(DIALPAD_TONES_STATE_KEY, true);
    }

    public static String getVoiceMailFolder(Context ctx) {
        // An unset folder falls back to the application's basic media folder for the given
        // subfolder name; the greeting and records getters do the same.
        return getSharedPreferences(ctx)
                .getString(VOICE_MAIL_FOLDER_KEY, Util.getApplicationBasicMediaFolder("voice_mail"));
    }

    public static String getGreetingFolder(Context ctx) {
        return getSharedPreferences(ctx)
                .getString(GREETING_FOLDER_KEY, Util.getApplicationBasicMediaFolder("greeting_messages"));
    }


    public static String getRecordsFolder(Context ctx) {
        return getSharedPreferences(ctx)
                .getString(RECORDS_FOLDER_KEY, Util.getApplicationBasicMediaFolder("records"));
    }

    private static SharedPreferences getSharedPreferences(Context ctx) {
        renewPreferenceName();
        return ctx.getSharedPreferences(GENERAL_SETTINGS_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static void renewPreferenceName() {
        GENERAL_SETTINGS_SHARED_PREFERENCE_NAME = "general_settings" + FreeFlyApplication.getInstance().getProfileId();
    }

    /**
     * Every map entry is stored as a string, and the tone flag is stored alongside them in the
     * same editor. Keys in the map may include any of the folder keys above.
     */
    public static void savePreferences(Context ctx, HashMap<String, String> preferenceStringMap, boolean dialPadTonesState) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        for (Map.Entry<String, String> entry : preferenceStringMap.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.putBoolean(DIALPAD_TONES_STATE_KEY, dialPadTonesState);
        // commit writes synchronously on the calling thread, so later reads see the new values.
        editor.commit();
    }
}
