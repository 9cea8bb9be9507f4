/*
 * Static helpers that the app calls from many places. They keep login and device state in shared
 * preferences, turn file and content Uris into paths, and format contact names and initials by the
 * default locale. They also compare version strings and hand work to background services through
 * intents. Most preference helpers share one preference file, and an empty string there means "not
 * set", which the getters return as null. updateSessionToken combines several of them: it reads
 * the saved account name and password, logs in again, stores the new token and starts a sync.
 */
package com.norviro.freefly881.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.requests.auth.LoginRequest;
import com.norviro.freefly881.lib.net.requests.user.UpdatePushTokenRequest;
import com.norviro.freefly881.lib.services.NotAddedContactsService;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Collection of useful methods.
 */
public final class Util {

    /**
     * Key for the push registration id inside the preferences returned by getGCMPreferences.
     */
    public static final String PROPERTY_REG_ID = "PROPERTY_REG_ID";
    public static final String RECORD_EXTENSION = ".wav";

    /**
     * File used by the session, password, social, account name and stored version helpers; the
     * session token methods open it with MODE_MULTI_PROCESS and the others with MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "free_fly_preference";
    /**
     * Serves both as the name of a separate preference file and as the key inside it, which holds
     * the generated fallback device id.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String SESSION_TOKEN_KEY = "session_auth_token";
    private static final String ACCOUNT_NAME_KEY = "ff_acccount_name";
    private static final String VERSION_CODE = "ff_version_code";
    private static final String PASSWORD_KEY = "ff_password";
    private static final String IS_SOCIAL_KEY = "ff_social";
    private static final String NOMEDIA_FILE = ".nomedia";
    /**
     * Key stored next to the registration id: the integer versionCode that was current when the id
     * was saved.
     */
    private static String PROPERTY_APP_VERSION = "PROPERTY_APP_VERSION";

    /**
     * Returns null for a missing or empty token, including the empty value written by
     * deleteSessionToken, so callers only need to test for null.
     */
    public static String getSessionToken(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        String sessionToken = sp.getString(SESSION_TOKEN_KEY, "");
        // Logs only whether a token exists, never the token itself.
        DeveloperUtils.michaelLog("sessionToken - " + (TextUtils.isEmpty(sessionToken) ? "empty" : "present"));
        return TextUtils.isEmpty(sessionToken) ? null : sessionToken;
    }

    /**
     * Requests a token for the first account of the app's type; getResult blocks until the
     * authenticator answers, and a cancelled, failed or I/O-broken request is printed and yields
     * null.
     */
    public static String getAuthToken(Context ctx) {
        String token = null;
        final AccountManager am = AccountManager.get(ctx);
        Account account = am.getAccountsByType("com.norviro.freefly881")[0];
        // With notifyAuthFailure false no notification is raised; if the authenticator needs the
        // user, the bundle has no KEY_AUTHTOKEN and null is returned.
        AccountManagerFuture<Bundle> authToken = am.getAuthToken(account, "com.norviro.freefly881", null, false, null, null);
        try {
            token = authToken.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so
     * getSessionToken in this process sees the new value right away.
     */
    public static void setSessionToken(Context ctx, String authToken) {
        DeveloperUtils.michaelLog("setSessionToken: " + (TextUtils.isEmpty(authToken) ? "empty" : "set"));
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SESSION_TOKEN_KEY, authToken);
        editor.apply();
    }

    /**
     * Null when no password was saved or an empty one was stored.
     */
    public static String getPassword(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String password = sp.getString(PASSWORD_KEY, "");
        return TextUtils.isEmpty(password) ? null : password;
    }

    public static void setPassword(Context ctx, String password) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PASSWORD_KEY, password);
        editor.apply();
    }

    /**
     * False when the flag has never been written.
     */
    public static boolean getSocialState(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(IS_SOCIAL_KEY, false);
    }

    public static void setSocialState(Context ctx, boolean isSocial) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_SOCIAL_KEY, isSocial);
        editor.apply();
    }

    /**
     * Writing an empty string is enough to clear the token, because getSessionToken maps empty to
     * null.
     */
    public static void deleteSessionToken(Context ctx) {
        setSessionToken(ctx, "");
    }

    public static void setAccountName(Context ctx, String accountName) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ACCOUNT_NAME_KEY, accountName);
        editor.apply();
    }

    /**
     * Null when no name or an empty name is stored; updateSessionToken passes this value straight
     * into the login request.
     */
    public static String getAccountName(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String accountName = sp.getString(ACCOUNT_NAME_KEY, "");
        return TextUtils.isEmpty(accountName) ? null : accountName;
    }

    /**
     * Version string saved by setVersionCode; areVersionsEqual compares it with the installed
     * versionName and treats null as a match.
     */
    public static String getVersionCode(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String code = sp.getString(VERSION_CODE, "");
        return TextUtils.isEmpty(code) ? null : code;
    }

    public static void setVersionCode(Context ctx, String code) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(VERSION_CODE, code);
        editor.apply();
    }

    private Util() {
    }//do not instantiate

    /**
     * True only when an active network exists and reports itself connected; a network that is
     * still connecting counts as offline.
     */
    public static boolean isDeviceOnline(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Prefers the telephony device id. When that is null, a random UUID is generated once, stored
     * in its own preference file and returned on every later call, so the id stays the same until
     * the app data is cleared.
     */
    public static String getDeviceId(Context ctx) {
        final TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String uniqueID = telephonyManager.getDeviceId();
        if (uniqueID == null) {
            final SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREF_UNIQUE_ID,
                    Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }

    /**
     * Copies the file at path src to dst in 1 KB chunks, overwriting dst; a null src is rejected
     * with an IOException before any stream is opened.
     */
    public static void copy(String src, File dst) throws IOException {
        if (src == null) {
            throw new IOException("Source filepath is NULL");
        }
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file, which ends the loop; each pass writes only the len bytes
        // actually read, so a short last chunk is not padded.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Encodes the bitmap as PNG into dst, creating the file or overwriting it.
     */
    public static void copyBitmapToFile(Bitmap src, File dst) throws IOException {

        FileOutputStream fOut = new FileOutputStream(dst);
        src.compress(Bitmap.CompressFormat.PNG, 85, fOut);
        fOut.flush();
        fOut.close();
    }

    /**
     * Builds the app's media folder path under external storage, with an optional subfolder, so
     * subFolder "Records" gives a path ending in "/Records". The folder and its .nomedia marker
     * are created only when the folder is missing, so an existing folder without the marker does
     * not get one.
     */
    public static String getApplicationBasicMediaFolder(String subFolder) {
        String folder = Environment.getExternalStorageDirectory() + "/FreeFly881";
        if (subFolder != null) {
            folder += "/" + subFolder;
        }

        File folderFile = new File(folder);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
            // A .nomedia file tells the media scanner to skip the folder, which keeps these files
            // out of gallery and music apps.
            createNoMediaFile(folderFile.toString());
        }

        return folder;
    }

    /**
     * Creates an empty .nomedia file unless one exists; a creation failure is logged and
     * swallowed, so callers never see it.
     */
    private static void createNoMediaFile(String baseFolderPath) {
        DeveloperUtils.michaelLog("creating noMediaFile");

        File noMediaFile = new File(baseFolderPath + "/", NOMEDIA_FILE);
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
                DeveloperUtils.michaelLog("noMediaFile was created");
            } catch (IOException e) {
                e.printStackTrace();
                DeveloperUtils.michaelLog("noMediaFile was NOT created");

            }
        }


    }

    /**
     * Resolves the user's current default ringtone to a file path, or an empty string when no
     * ringtone is set.
     */
    public static String getActualDefaultRingtonePath(Context ctx) {
        return getAudioFullPathByUri(ctx, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Turns an audio Uri into a filesystem path. Document Uris are handled by authority, other
     * content Uris are looked up through their _data column, and file Uris return their own path.
     * A null Uri, an unknown scheme or authority, or a non-primary storage document gives an empty
     * string, while a lookup that finds no row gives null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getAudioFullPathByUri(Context ctx, Uri audioUriName) {
        String path = "";
        if (audioUriName == null) {
            return path;
        }
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(ctx, audioUriName)) {
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(audioUriName.getAuthority())) {
                // A document id such as "primary:Ringtones/a.mp3" splits into type "primary" and
                // the relative path, which is resolved under the storage root.
                final String docId = DocumentsContract.getDocumentId(audioUriName);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            // DownloadsProvider
            else if ("com.android.providers.downloads.documents".equals(audioUriName.getAuthority())) {

                // A download's document id is its numeric row id, appended to the public downloads
                // Uri; a non-numeric id makes Long.valueOf throw NumberFormatException.
                final String id = DocumentsContract.getDocumentId(audioUriName);
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                return getAudioDataColumn(ctx, contentUri, null, null);
            }
            // MediaProvider
            else if ("com.android.providers.media.documents".equals(audioUriName.getAuthority())) {
                // A media document id such as "audio:42" splits into the media type and the row
                // id, and the row id becomes the _id selection argument.
                final String docId = DocumentsContract.getDocumentId(audioUriName);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;
                // Only the audio type is mapped to a content Uri.
                if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };

                return getAudioDataColumn(ctx, contentUri, selection, selectionArgs);
            }

        } else if ("content".equalsIgnoreCase(audioUriName.getScheme())) {
            // Any other content Uri, including a document Uri on a device older than KitKat, is
            // queried directly for its _data column.
            return getAudioDataColumn(ctx, audioUriName, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(audioUriName.getScheme())) {
            // For a file Uri the path component already is the filesystem path.
            return audioUriName.getPath();
        }
        return path;
    }

    /**
     * Reads the _data column from the first matching row, or returns null when the cursor is null
     * or empty; the finally block closes the cursor even if getColumnIndexOrThrow throws.
     */
    private static String getAudioDataColumn(Context ctx, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Chooses the name order by locale: first "Wei" and last "Li" give "Li Wei" in a Chinese
     * locale and "Wei Li" elsewhere.
     */
    public static String getNameByCountry(String firstName, String lastName) {
        return isChinese() ? lastName + " " + firstName : firstName + " " + lastName;
    }

    /**
     * Returns two uppercase initials, family initial first in a Chinese locale: ("anna", "berg")
     * gives "BA" there and "AB" elsewhere. charAt(0) is taken from both names, so neither may be
     * empty.
     */
    public static String getAvatarNameByCountry(String firstName, String lastName) {
        return isChinese() ?
                //for chinese
                String.valueOf(lastName.charAt(0)).toUpperCase() + String
                        .valueOf(firstName.charAt(0)).toUpperCase()
                //for others
                : String.valueOf(firstName.charAt(0)).toUpperCase() + String.valueOf(lastName.charAt(0)).toUpperCase();
    }

    /**
     * In a Chinese locale this swaps the first two words of the name; elsewhere the name comes
     * back unchanged.
     */
    public static String checkNameByCountry(String name) {
        return isChinese() ? revertName(name) : name;
    }

    /**
     * Builds avatar initials from a space-separated name: "john smith" gives "JS", or "SJ" when
     * isChinaCheck is set and the locale is Chinese. A single word gives its first letter, words
     * after the second are ignored, and a null or empty name is returned unchanged.
     */
    public static String getAvatarNameByName(String name, boolean isChinaCheck) {
        if (!TextUtils.isEmpty(name)) {
            String[] nameParts = name.split(" ");
            if (nameParts.length > 1) {
                if (isChinaCheck && isChinese()) {
                    name = String.valueOf(nameParts[1].charAt(0)).toUpperCase() +
                            String.valueOf(nameParts[0].charAt(0)).toUpperCase();
                } else {
                    name = String.valueOf(nameParts[0].charAt(0)).toUpperCase() + String
                            .valueOf(nameParts[1].charAt(0)).toUpperCase();
                }
            } else {
                name = String.valueOf(nameParts[0].charAt(0)).toUpperCase();
            }
        }
        return name;
    }

    /**
     * Any words after the second are dropped, so "a b c" becomes "b a".
     */
    private static String revertName(String name) {
        if (!TextUtils.isEmpty(name)) {
            String[] nameParts = name.split(" ");
            // a single-word name has nothing to swap
            if (nameParts.length > 1) {
                name = nameParts[1] + " " + nameParts[0];
            }
        }
        return name;
    }

    /**
     * Sort column for contacts, matching the name order picked by getNameByCountry.
     */
    public static String getSortStringQueryByCountry() {
        return isChinese() ? "lastName" : "firstName";
    }

    /**
     * True when the default language code contains "zh" in any letter case; this decides name
     * order, initials, the sort column and googleAvailable.
     */
    public static boolean isChinese() {
        return Locale.getDefault().getLanguage().toUpperCase().contains("ZH");
    }

    /**
     * Returns the default locale's toString form such as "en_US", except that zh_CN and zh_TW
     * become the script tags zh-Hans and zh-Hant; other Chinese locales such as zh_HK pass through
     * unchanged.
     */
    public static String getISOLocale() {
        String locale = Locale.getDefault().toString();
        if (locale.equals("zh_CN")) {
            locale = "zh-Hans";
        }
        if (locale.equals("zh_TW")) {
            locale = "zh-Hant";
        }
        return locale;
    }

    /**
     * Push registration data is kept in a preference file named "MainActivity", opened in
     * multi-process mode.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Saves the registration id together with the current versionCode; commit writes
     * synchronously, so both values are on disk when this returns.
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns the stored id, or an empty string (never null) when none is saved or it was saved
     * under another versionCode. A missing version reads as Integer.MIN_VALUE, which equals no
     * valid versionCode, so such an id is rejected too.
     */
    public static String getRegId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            DeveloperUtils.michaelLog("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            DeveloperUtils.michaelLog("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Returns false for every context.
     */
    public static boolean checkPlayServices(Context ctx) {
        return false;
    }

    /**
     * Because checkPlayServices always returns false, this is false in every locale.
     */
    public static boolean googleAvailable(Context ctx) {
        return !isChinese() && checkPlayServices(ctx);
    }

    /**
     * Reads the installed versionName and keeps the part before the first space, so "2.3.1 beta"
     * gives "2.3.1"; a missing package is rethrown as a RuntimeException.
     */
    private static String getVersionCodeFromGradle(Context context) {
        String versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            //keep only the part of versionName before the first space
            versionCode = packageInfo.versionName.split(" ")[0];
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        return versionCode;
    }

    /**
     * True when compareVersions finds the installed version is not lower than the stored one, or
     * when either string is empty, so a device with no stored version never reports a mismatch.
     */
    public static boolean areVersionsEqual(Context context) {
        String gradleCode = getVersionCodeFromGradle(context);
        String googlePlayCode = getVersionCode(context);
        return !(TextUtils.isEmpty(gradleCode) || TextUtils.isEmpty(googlePlayCode))
                ? compareVersions(gradleCode, googlePlayCode) : true;
    }

    /**
     * Returns false only when the installed version is numerically lower at the first position
     * where the two differ. Each part is compared as a number, not as text. "1.2.10" vs "1.2.9"
     * gives true (10 > 9), "1.2" vs "1.3" gives false, and identical versions give true. The loop
     * runs over the parts both versions have, so "1.2.1" vs "1.2" gives true.
     */
    private static boolean compareVersions(String gradleCode, String googlePlayCode) {
        boolean result = true;
        // Pattern.quote is needed because split takes a regex, and a bare "." would match every
        // character.
        int[] gradleVersions = convertStringArrayIntoInt(gradleCode.split(Pattern.quote(".")));
        int[] googlePlayVersions = convertStringArrayIntoInt(googlePlayCode.split(Pattern.quote
                (".")));
        for (int i = 0; i < Math.min(gradleVersions.length, googlePlayVersions.length); i++) {
            if (gradleVersions[i] < googlePlayVersions[i]) {
                result = false;
                break;
            } else if (gradleVersions[i] > googlePlayVersions[i]) {
                break;
            }
        }
        return result;
    }

    /**
     * Integer.parseInt throws NumberFormatException on a non-numeric part such as "1b", and that
     * exception propagates out of areVersionsEqual.
     */
    private static int[] convertStringArrayIntoInt(String[] strArray) {
        int[] intArray = new int[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            int number = Integer.parseInt(strArray[i]);
            intArray[i] = number;
        }
        return intArray;
    }

    /**
     * Returns the installed package's integer versionCode, which is used to tag and check the
     * stored registration id.
     */
    private static int getAppVersion(Context context) {
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        return versionCode;
    }

    /**
     * Sends the push token to the server by starting RestAPIService with an
     * UpdatePushTokenRequest. A null or empty regId is replaced by the stored id, and getRegId
     * returns an empty string, not null, when no stored id is valid.
     */
    public static void sendPushIdToServer(Context ctx, String regId) {
        DeveloperUtils.michaelLog("sendPushIdToServer: " + regId);
        if (TextUtils.isEmpty(regId)) {
            regId = getRegId(ctx);
        }
        if (regId != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, ctx, RestAPIService.class);
            String platform = "Android";
            // A token that contains the marker substring is sent with platform "AndroidIGT" and
            // with every occurrence of the marker removed; any other token is sent as "Android".
            if (regId.contains("Igetui")) {
                platform += "IGT";
                regId = regId.replaceAll("Igetui", "");
            }
            final UpdatePushTokenRequest request = new UpdatePushTokenRequest(regId, platform);
            intent.putExtra("request", request);
            ctx.startService(intent);
        }
    }

    /**
     * Logs in again with the saved account name, password and device id, sending the current
     * session token along. On success it stores the new token, starts a sync and, if asked, shows
     * a toast. Any exception, including a missing or wrongly typed result, is printed and the
     * method returns false.
     */
    public static boolean updateSessionToken(boolean isShowToast) {
        DeveloperUtils.michaelLog();
        Context ctx = FreeFlyApplication.getInstance().getApplicationContext();
        String loginName = getAccountName(ctx);
        String password = getPassword(ctx);
        DeveloperUtils.michaelLog("loginName + " + loginName);
        boolean result = false;
        try {
            final LoginRequest request = new LoginRequest(loginName, password, getDeviceId(ctx));
            String newAuthToken = ((LoginResult.Result) request.execute(Util.getSessionToken(ctx))
                    .getSerializable("request_result")).getAuthToken();
            Log.d("TokenDebug", "newAuthToken received");

            Util.setSessionToken(ctx, newAuthToken);
            SyncUtil.startSync();

            if (isShowToast) {
                Toast.makeText(ctx, "Auth token updated!", Toast.LENGTH_LONG).show();
            }

            result = true;
        } catch (Exception e) {
            Log.d("TokenDebug", "newAuthToken: exception");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks for the avatar file named after the number in the application's cache directory first;
     * if that file is missing, it returns the file under CACHE_DIR whether or not that file
     * exists.
     */
    public static File getContactAvatarPath(String number) {
        File file = new File(FreeFlyApplication.getInstance().getCacheDirString(), number);
        if (!file.exists()) {
            file = new File(FreeFlyApplication.CACHE_DIR, number);
        }
        return file;
    }

    /**
     * True when the contacts provider has at least one row with this number for the current
     * profile id; the userId filter keeps other profiles' contacts out of the count.
     */
    public static boolean isNumberInDB(Context ctx, String number) {
        ContentResolver mContentResolver = ctx.getContentResolver();

        String userId = FreeFlyApplication.getInstance().getProfileId();
        String[] CONTACTS_PROJECTION = new String[]{
                "number",
        };
        final String selection = "userId=? AND number=?";
        final String[] selectionArgs = new String[]{userId, number};
        final Cursor cursor = mContentResolver.query(ContactsProvider.URI, CONTACTS_PROJECTION, selection, selectionArgs, null);

        boolean result = cursor.getCount() != 0;
        cursor.close();
        return result;
    }

    /**
     * True when the not-added contacts table holds the number; unlike isNumberInDB, this lookup
     * has no userId filter.
     */
    public static boolean isNumberNotAdded(Context ctx, String number) {
        ContentResolver mContentResolver = ctx.getContentResolver();
        String[] CONTACTS_PROJECTION = new String[]{
                "notAddedNumber",
        };
        final String selection = "notAddedNumber=?";
        final String[] selectionArgs = new String[]{number};
        final Cursor cursor = mContentResolver.query(NotAddedContactsProvider.URI, CONTACTS_PROJECTION, selection, selectionArgs, null);

        boolean result = cursor.getCount() != 0;
        cursor.close();
        return result;
    }

    /**
     * Starts NotAddedContactsService for a single number; startService returns at once and the
     * work happens in the service.
     */
    public static void downloadContactInfo(Context ctx, String number) {
        Intent intent = new Intent(ctx, NotAddedContactsService.class);
        intent.putExtra("ff_extra_contact_number", number);
        ctx.startService(intent);
    }

    /**
     * Locks the activity to its current orientation family, and the sensor variants still allow a
     * 180-degree turn within it. Any orientation other than landscape, including undefined, locks
     * to portrait.
     */
    public static void freezeScreenOrientation(Activity activity) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }


}
