/*
 * Holds process-wide state that onCreate sets up once: the server base URL, the avatar cache root,
 * the first sync account and, when a session token is stored, the newest saved profile. setProfile
 * ties login state to SipService. It starts the service when a profile appears and no service has
 * yet handed itself over through setSipService, and it stops the service on null. The delayed
 * unregister runnable and stopUnregisterHandler share one main-thread Handler, so each call
 * cancels any pending unregister before it may arm a new one. onCreate assigns the statics and the
 * instance, so it must run before they are read.
 */
package com.norviro.freefly881.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norviro.freefly881.lib.account.FreeFlyAccount;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.services.SipService;
import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.lib.utils.SyncUtil;
import com.norviro.freefly881.lib.utils.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application state shared by every screen and service: the server base, the avatar cache, the
 * account used for sync and the profile of the logged-in user.
 */
public class FreeFlyApplication extends Application {
    /**
     * The system property that points the app at another server, e.g. a local stand-in.
     */
    public static final String API_URL_PROPERTY = "freefly.api.url";
    /**
     * How long the SIP registration outlasts the last call.
     */
    public static final long SIP_UNREGISTER_DELAY = 60 * 1000L;

    /**
     * Set in onCreate from the freefly.api.url system property when present, otherwise from
     * DeveloperUtils.getApiServer.
     */
    public static String BASE_URL;
    /**
     * Path of the avatars folder under the app cache, always ending with File.separator so callers
     * can append names by plain concatenation.
     */
    public static String CACHE_DIR;
    /**
     * First account of FreeFlyAccount.TYPE found at start-up, or null when none exists.
     */
    public static Account sAccount;

    /**
     * Assigned in onCreate; getInstance returns null before then.
     */
    private static FreeFlyApplication instance;

    public int screenHeight;
    private Profile profile;
    private boolean favoritesOn;
    private SipService sipService;
    /**
     * Bound to the main looper, so unregisterSip runs on the main thread whichever thread arms it.
     */
    private final Handler unregisterHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs SIP_UNREGISTER_DELAY after it was last armed. If a call is still going it re-arms
     * itself for another full delay instead of unregistering, so registration ends only once a
     * whole delay passes with no call. With no service it does nothing.
     */
    private final Runnable unregisterSip = new Runnable() {
        @Override
        public void run() {
            if (sipService != null) {
                if (sipService.isCallInProgress()) {
                    stopUnregisterHandler(true);
                } else {
                    sipService.unregister();
                }
            }
        }
    };

    public static FreeFlyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The property wins over the developer-chosen server; the default is still computed first
        // because it is passed as an argument.
        BASE_URL = System.getProperty(API_URL_PROPERTY, DeveloperUtils.getApiServer(this));
        CACHE_DIR = new File(getCacheDir(), "avatars").getPath() + File.separator;
        // Creates the folder and any missing parents; a folder that already exists is left as is.
        new File(CACHE_DIR).mkdirs();
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        Account[] accounts = AccountManager.get(this).getAccountsByType(FreeFlyAccount.TYPE);
        // When several accounts of the type exist, only the first is used.
        sAccount = accounts.length > 0 ? accounts[0] : null;
        // The stored profile is restored only when a session token exists. setProfile then starts
        // SipService if a row was found, and a null result from loadProfile stops it instead.
        if (Util.getSessionToken(this) != null) {
            setProfile(loadProfile());
        }

        // Only the row count matters, so the projection asks for _ID alone. An empty country table
        // triggers a sync, and a null cursor skips the check.
        Cursor countries = getContentResolver().query(CountryProvider.URI, new String[]{CountryProvider.Columns._ID}, null, null, null);
        if (countries != null) {
            if (countries.getCount() == 0) {
                SyncUtil.syncCountry(this);
            }
            countries.close();
        }
        NotificationSettingsUtil.loadSounds(this);
    }

    /**
     * The newest user row is the current profile.
     */
    private Profile loadProfile() {
        Profile p = null;
        // Sorting by _id descending makes the first row the most recently inserted user; an empty
        // table or a null cursor yields null.
        Cursor cursor = getContentResolver().query(UserProvider.URI, Profile.PROFILE_PROJECTION, null, null, "_id DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                p = new Profile(cursor);
            }
            cursor.close();
        }
        return p;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * A profile is set once a user is logged in, and the SIP service then runs; logging out sets
     * null and stops it.
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
        if (profile == null) {
            stopService(new Intent(this, SipService.class));
        } else if (sipService == null) {
            startService(new Intent(this, SipService.class));
        }
    }

    /**
     * Null while nobody is logged in.
     */
    public SipService getSipService() {
        return sipService;
    }

    public void setSipService(SipService sipService) {
        this.sipService = sipService;
    }

    /**
     * false holds off the delayed SIP unregister (an incoming call is ringing); true arms it anew.
     */
    public void stopUnregisterHandler(boolean restart) {
        // Removing first keeps at most one pending unregister. For example, two calls with true
        // ten seconds apart leave a single unregister a full minute after the second call.
        unregisterHandler.removeCallbacks(unregisterSip);
        if (restart) {
            unregisterHandler.postDelayed(unregisterSip, SIP_UNREGISTER_DELAY);
        }
    }

    /**
     * The profile's server id, as the userId columns hold it; null when nobody is logged in.
     */
    public String getProfileId() {
        // For example, a profile id of 42 gives "42".
        return profile == null ? null : String.valueOf(profile.getId());
    }

    /**
     * The current profile's own avatar folder inside CACHE_DIR, ending with a separator.
     */
    public String getCacheDirString() {
        // With nobody logged in, getProfileId is null and String.valueOf turns it into the folder
        // name "null"; mkdirs runs on every call.
        File dir = new File(CACHE_DIR, String.valueOf(getProfileId()));
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public boolean isFavoritesOn() {
        return favoritesOn;
    }

    public void setFavoritesOn(boolean favoritesOn) {
        this.favoritesOn = favoritesOn;
    }

    public String getCurrentTime() {
        // Builds a new formatter on each call, giving local time in the default time zone with a
        // 24-hour hour field.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Appends one line to the call log file kept for support.
     */
    public void writeCallLogToFile(String line) {
        try {
            // The true flag opens the file in append mode, so earlier lines are kept; each call
            // opens and closes the file.
            FileWriter writer = new FileWriter(new File(getFilesDir(), "call_log.txt"), true);
            writer.write(line + "\n");
            writer.close();
        } catch (IOException e) {
            // A failed write is only printed; the line is lost and the caller sees no error.
            e.printStackTrace();
        }
    }
}
