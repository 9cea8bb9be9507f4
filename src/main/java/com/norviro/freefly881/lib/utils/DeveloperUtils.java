/*
 * Gathers developer helpers, each independent of the others. They compare the device's ANDROID_ID
 * with fixed literals and write trace text to logcat at error level under the tag DevTrace. Others
 * turn a Reader into a String and pick the SIP and API server addresses from marker words in the
 * installed version name. The last handles server error codes, either by refreshing the session
 * token on a background thread or by showing a localized toast.
 */
package com.norviro.freefly881.lib.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class DeveloperUtils {

    /**
     * Reads the per-device ANDROID_ID from secure settings and compares it with a fixed literal.
     * Calling equals on the literal makes a null id yield false rather than throw; the following
     * checks work the same way.
     */
    public static boolean isAlexDeviceNexus6(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "b4ae590dca10e68f".equals(androidId);
    }

    public static boolean isAlexDeviceNoteII(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "a13126624d887939".equals(androidId);
    }

    public static boolean isAlexDeviceXperia(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "66654ac52475ba52".equals(androidId);
    }

    public static boolean isAlexTabletAcer(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "aaec593a0166050f".equals(androidId);
    }

    public static boolean isOneOfAmizaarDevices(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "eb84e4983f3df175".equals(androidId);
    }

    /**
     * The Reader is read to its end and closed by the helper below, so it cannot be reused
     * afterwards.
     */
    public static void writeReaderToLog(Reader r) {
        michaelLog(readerToString(r));
    }

    /**
     * Each line gets a trailing "\n", so "a\r\nb" becomes "a\nb\n" and empty input gives "". On an
     * IOException the text read so far is returned. Closing the BufferedReader in finally also
     * closes the wrapped Reader.
     */
    public static String readerToString(Reader r) {

        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(r);

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    public static String getMethodName() {
        // Frame 0 is this method itself, so frame 1 is the method that called it.
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        return ste[1].getMethodName();
    }

    /**
     * The stack is captured here rather than in the delegate, so frame 1 is still the caller and
     * not this wrapper.
     */
    public static void michaelLog() {
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        String methodName = ste[1].getMethodName();
        michaelLog(methodName);
    }

    public static void michaelLog(String message) {
        // A null message is replaced by fixed text, so a null value still leaves a visible line in
        // logcat.
        Log.e("DevTrace", message == null ? "attempt to print NULL object to logcat" : message);
    }

    public static void michaelLog(Object object) {
        if (object == null) {
            // The cast selects the String overload; without it, the call would resolve to this
            // Object overload again.
            michaelLog((String) null);
        } else {
            michaelLog(object.toString());
        }
    }

    /**
     * Markers are tested in order staging, local, production, and the first match wins. A version
     * name containing none of them returns null. If the package's own info cannot be found, the
     * local address is used.
     */
    public static String getSipServer(ContextWrapper cw) {
        String sipServerURL;
        try {
            sipServerURL = null;
            String versionName = cw.getPackageManager().getPackageInfo(cw.getPackageName(), 0).versionName;
            if (versionName.contains("staging")) {
                sipServerURL = "203.0.113.10";
            } else if (versionName.contains("local")) {
                sipServerURL = "192.168.12.235";
            } else if (versionName.contains("production")) {
                sipServerURL = "sip.voiceapp.example";
            }
        } catch (PackageManager.NameNotFoundException e) {
            sipServerURL = "192.168.12.235";
        }
        return sipServerURL;
    }

    /**
     * Follows the same marker order, null result and fallback as the SIP server selection, but
     * returns an API base URL.
     */
    public static String getApiServer(ContextWrapper cw) {
        String apiServerURL;
        try {
            apiServerURL = null;
            String versionName = cw.getPackageManager().getPackageInfo(cw.getPackageName(), 0).versionName;
            if (versionName.contains("staging")) {
                apiServerURL = "http://203.0.113.10/app_dev.php/api";
            } else if (versionName.contains("local")) {
                apiServerURL = "http://192.168.14.183/app_dev.php/api";
            } else if (versionName.contains("production")) {
                apiServerURL = "https://webapi.voiceapp.example/api";
            }
        } catch (PackageManager.NameNotFoundException e) {
            apiServerURL = "http://192.168.14.183/app_dev.php/api";
        }
        return apiServerURL;
    }

    /**
     * This method checks the provided error code and shows the error text; restart the app to
     * login activity if neccessary
     *
     * @param errorCode
     */
    public static void handleServerErrorByCode(final Context ctx,
                                               final int errorCode) {
        // The token refresh runs off the calling thread. Only when it returns false is the start
        // action fired with a logout extra.
        if (errorCode == 82) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // if error 82 (not authorized) is received, first try to update session token;
                    // if it fails restart the application to login activity
                    if (!Util.updateSessionToken(false)) {

                        Intent intent = new Intent("com.norviro.freefly881.mainactivity.start");
                        // NEW_TASK is required when ctx is not an Activity. CLEAR_TASK removes the
                        // task's existing activities before the target starts.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("action", "logout");
                        ctx.startActivity(intent);
                    }
                }
            }).start();
        } else {
            // Toast.makeText needs a thread with a Looper, so this branch must be called from one
            // such as the main thread.
            Toast.makeText(ctx, getLocalizedErrorString(errorCode),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method returns the error description by error code
     *
     * @param errorCode
     * @return The error description
     */
    private static String getLocalizedErrorString(final int errorCode) {
        FreeFlyApplication application = FreeFlyApplication.getInstance();
        final String packageName = application.getPackageName();

        String fullErrorStr = "error_" + errorCode;

        // use a single string for the password criteria codes
        if (errorCode == 43 || errorCode == 44 || errorCode == 45 || errorCode == 46
                || errorCode == 47) {
            fullErrorStr = "pass_criteria";
        }

        // Code 12 looks up the string resource "error_12", while codes 43 through 47 all map to
        // "pass_criteria". getIdentifier returns 0 when no such resource exists, which falls back
        // to the generic error text.
        int resId = application.getResources().getIdentifier(fullErrorStr, "string", packageName);
        if (resId != 0) {
            return application.getString(resId);
        } else {
            return application.getString(R.string.error);
        }
    }
}
