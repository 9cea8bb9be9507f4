/*
 * Keeps per-profile notification preferences for incoming calls, missed calls, voice mail and
 * silent hours in a SharedPreferences file, and turns a call event into a system notification with
 * sound and vibration. startNotification first asks isNotify whether the global switch and the
 * silent-hours window allow the event. It then reads the settings object for the event's type,
 * posts the notification, plays sound and vibration, and registers a screen-on receiver that
 * replays them once. loadSounds must run before playSound can make any sound, because it creates
 * the SoundPool and MediaPlayer held in static fields. stopPlaySound, stopVibrate and
 * cancelUnnecessaryNotification tear that state down, and cancelUnnecessaryNotification reloads it
 * afterwards.
 */
package com.norviro.freefly881.lib.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * All fields are static, so every caller in the process shares one vibrator, sound pool, ringtone
 * player, saved ring volume and screen-on receiver.
 */
public class NotificationSettingsUtil {
    //====================================MISSED CALL=========================================
    public static final String SILENT_HOURS_EXCEPTIONS_KEY = "silent_hours_exceptions";
    public static final String SHOW_HISTORY_INTENT_KEY = "show_history";
    /**
     * renewPreferenceName rebuilds this before each preference access, so reads and writes go to
     * the file of the profile that is current at that moment; for example, profile id 7 gives
     * notification_settings7. The initializer here needs the application instance to exist when
     * the class loads.
     */
    public static String NOTIFICATION_SETTINGS_SHARED_PREFERENCE_NAME = "notification_settings"+ FreeFlyApplication.getInstance().getProfileId();
    public static final String SILENT_HOURS_NOTIFICATION_STATE_KEY = "silent_hours_notification";
    public static final String SILENT_HOURS_FROM_KEY = "silent_hours_from";
    public static final String SILENT_HOURS_TO_KEY = "silent_hours_to";
    public static final String MISSED_CALL_NOTIFICATION_STATE_KEY = "missed_call_notification";
    public static final String MISSED_CALL_LIGHT_STATE_KEY = "missed_call_light";
    public static final String MISSED_CALL_LIGHT_COLOR_KEY = "missed_call_light_color";
    //====================================INCOMING CALL======================================
    public static final String INCOMING_CALL_SOUND_STATE_KEY = "incoming_call_sound";
    public static final String INCOMING_CALL_VIBRATION_STATE_KEY = "incoming_call_vibration";
    public static final String INCOMING_CALL_NOTIFICATION_STATE_KEY = "incoming_call_notification";
    public static final String INCOMING_CALL_LIGHT_STATE_KEY = "incoming_call_light";
    public static final String INCOMING_CALL_LIGHT_COLOR_KEY = "incoming_call_light_color";
    //======================================VOICE MAIL=======================================
    public static final String VOICE_MAIL_SOUND_STATE_KEY = "voice_mail_sound";
    public static final String VOICE_MAIL_VIBRATION_STATE_KEY = "voice_mail_vibration";
    public static final String VOICE_MAIL_NOTIFICATION_STATE_KEY = "voice_mail_notification";
    public static final String VOICE_MAIL_SOUND_AUDIO_KEY = "voice_mail_sound_audio";
    /**
     * Event types passed to startNotification and playSound; startNotification treats any value
     * other than 1 or 2 as voice mail.
     */
    public static final int INCOMING_CALL_TYPE = 1;
    public static final int MISSING_CALL_TYPE = 2;
    public static final int VOICE_MAIL_TYPE = 3;
    public static final String NOTIFICATION_STATE_KEY = "notification_state";
    //====================================NOTIFY========================================
    private static final int MISSING_CALL_LIGHT_NOTIFICATION_KEY = 4321;
    private static final int MISSING_CALL_NOTIFICATION_KEY = 432;
    private static final int INCOMING_CALL_NOTIFICATION_KEY = 123;
    private static final int INCOMING_CALL_LIGHT_NOTIFICATION_KEY = 1234;
    /**
     * The voice mail notification is posted under this id; nothing in this class cancels it, and
     * setAutoCancel removes it when the user taps it.
     */
    private static final int VOICE_MAIL_NOTIFICATION_KEY = 543;
    /**
     * Sound id returned by SoundPool.load for the voice mail sound; 0 means nothing has been
     * loaded, which stopPlaySound checks.
     */
    private static int voiceMailId = 0;
    /**
     * Stream id returned by the last SoundPool.play, needed to stop that particular playback.
     */
    private static int voiceMailStreamId = 0;
    private static Vibrator vibrator;
    private static SoundPool pool;
    /**
     * Looping incoming-call ringtone, created by loadSounds only while the incoming-call sound is
     * on; it is null otherwise, or after cancelUnnecessaryNotification releases it.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Screen-on receiver of the latest startNotification; soundAndVibration unregisters whatever
     * this holds.
     */
    private static BroadcastReceiver wakeLockReceiver;
    // The user's ring volume while a ringtone plays louder; -1 when nothing is to be restored.
    private static int ringVolume = -1;


    /**
     * Each getter returns a fresh settings object that reads the preferences on every call, so no
     * value is cached and a change made through the save methods is seen at once.
     */
    public static IncomingCallSettings getIncomingCallSettings() {
        return new IncomingCallSettings();
    }

    public static MissedCallSettings getMissingCallSettings() {
        return new MissedCallSettings();
    }

    public static VoiceMailSettings getVoiceMailSettings() {
        return new VoiceMailSettings();
    }

    public static SilentHoursSettings getSilentHoursSettings() {
        return new SilentHoursSettings();
    }


    /**
     * Global on/off switch that isNotify checks first; commit writes synchronously, so the value
     * is on disk when this returns, unlike the save methods below, which use apply.
     */
    public static void setNotificationState(Context ctx, boolean state) {
        getSharedPreferences(ctx).edit().putBoolean(NOTIFICATION_STATE_KEY, state).commit();
    }

    /**
     * Notifications are on until the switch is turned off.
     */
    public static boolean getNotificationState(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(NOTIFICATION_STATE_KEY, true);
    }

    /**
     * Refreshes the file name first, so a profile switch takes effect on the next access.
     */
    private static SharedPreferences getSharedPreferences(Context ctx) {
        renewPreferenceName();
        return ctx.getSharedPreferences(NOTIFICATION_SETTINGS_SHARED_PREFERENCE_NAME, ctx.MODE_PRIVATE);
    }
    private static void renewPreferenceName(){
        NOTIFICATION_SETTINGS_SHARED_PREFERENCE_NAME = "notification_settings"+ FreeFlyApplication.getInstance().getProfileId();
    }

    /**
     * Generic writers used with the *_KEY constants; apply writes to disk in the background, but
     * later reads through getSharedPreferences see the new value at once.
     */
    public static void saveBooleanPreferenceByKey(Context ctx, String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveStringPreferenceByKey(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveIntPreferenceByKey(Context ctx, String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void saveLongPreferenceByKey(Context ctx, String key, long value) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Stores the numbers that are still notified during silent hours; isNotify matches the
     * caller's number against them by exact string equality.
     */
    public static void saveSilentHoursExceptions(Context ctx, HashSet<String> exceptionsIds) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putStringSet(SILENT_HOURS_EXCEPTIONS_KEY, exceptionsIds);
        editor.apply();
    }

    /**
     * Starts vibration and sound for one event, then unregisters the current screen-on receiver,
     * so a screen-on replay happens at most once per event.
     */
    private static void soundAndVibration(Context ctx, int type, boolean isVibrationNeed, boolean isSoundOn) {
        if (isVibrationNeed) {
            // The vibrator is fetched once and reused; a running pattern is cancelled first so
            // that two patterns never overlap.
            if (vibrator == null) {
                vibrator = (Vibrator) ctx.getSystemService(ctx.VIBRATOR_SERVICE);
            } else {
                vibrator.cancel();
            }
            // The pattern {0, 2000, 2000} starts at once, vibrates for 2 s and pauses for 2 s.
            // Repeat index 0 loops it for an incoming call until stopVibrate or a cancel, while -1
            // runs it once for the other types.
            int repeatType = -1;
            if(type == INCOMING_CALL_TYPE){
                repeatType = 0;
            }
            vibrator.vibrate(new long[]{0, 2000, 2000},repeatType);
        }
        if (isSoundOn) {
            playSound(ctx, type);
        }
        // Any failure here, such as the receiver not being registered, is logged and ignored.
        try{
            ctx.unregisterReceiver(wakeLockReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts and sounds the notification for one call event; number is shown when name is null or
     * empty, and it is the value matched against the silent-hours exceptions.
     */
    public static void startNotification(final Context ctx, final int type, String number, String name) {
        if (isNotify(ctx, number)) {
            NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
            String title;
            boolean isNotificationOn;
            boolean isSoundOn;
            boolean isLightIndicatorOn;
            int lightIndicatorColor;
            boolean isVibrationNeed;
            int notificationKey;
            int icon;
            Intent resultIntent = null;
            final boolean vibrationNeeded;
            final boolean soundOn;
            /**
             * Setting missing call notification
             */
            if(type == MISSING_CALL_TYPE){
                // A missed call ends the ringing, so the incoming-call notifications are removed
                // before the missed-call one is posted.
                mNotificationManager.cancel(INCOMING_CALL_NOTIFICATION_KEY);
                mNotificationManager.cancel(INCOMING_CALL_LIGHT_NOTIFICATION_KEY);
                MissedCallSettings settings = NotificationSettingsUtil.getMissingCallSettings();
                title = ctx.getResources().getString(R.string.missed_call);
                isLightIndicatorOn = settings.isLightIndicatorOn(ctx);
                isNotificationOn = settings.isNotificationOn(ctx);
                lightIndicatorColor = settings.getLightIndicatorColor(ctx);
                notificationKey = MISSING_CALL_LIGHT_NOTIFICATION_KEY;
                resultIntent = new Intent("com.norviro.freefly881.mainactivity.showhistory");
                resultIntent.putExtra(SHOW_HISTORY_INTENT_KEY, true);
                icon = android.R.drawable.sym_call_missed;
                // Missed calls get only a notification and a light, with no sound or vibration.
                isSoundOn = false;
                isVibrationNeed = false;
                soundOn = false;
                vibrationNeeded = false;
            }else /**
             * Setting incoming call notification
             */
                    if(type == INCOMING_CALL_TYPE){
                IncomingCallSettings settings = NotificationSettingsUtil.getIncomingCallSettings();
                title = ctx.getResources().getString(R.string.incoming_call);
                isLightIndicatorOn = settings.isLightIndicatorOn(ctx);
                isNotificationOn = settings.isNotificationOn(ctx);
                lightIndicatorColor = settings.getLightIndicatorColor(ctx);
                // Incoming calls set no result intent, so their notification gets a null content
                // intent.
                notificationKey = INCOMING_CALL_LIGHT_NOTIFICATION_KEY;
                icon = android.R.drawable.sym_call_incoming;
                isSoundOn = settings.isSoundOn(ctx);
                isVibrationNeed =settings. isVibrationOn(ctx);
                // Final copies for the screen-on receiver, because the anonymous class can capture
                // only final locals.
                soundOn = isSoundOn;
                vibrationNeeded = isVibrationNeed;
            }else /**
             * Setting voice mail notification
             */{
                // Every type other than 1 or 2 lands here, not only 3; voice mail uses no light.
                VoiceMailSettings settings = NotificationSettingsUtil.getVoiceMailSettings();
                title = ctx.getResources().getString(R.string.new_voice_mail);
                isLightIndicatorOn = false;
                isNotificationOn = settings.isNotificationOn(ctx);
                lightIndicatorColor = 0;
                notificationKey = VOICE_MAIL_NOTIFICATION_KEY;
                resultIntent = new Intent("com.norviro.freefly881.mainactivity.showhistory");
                resultIntent.putExtra(SHOW_HISTORY_INTENT_KEY, true);
                icon = R.drawable.ic_record_notify;
                isSoundOn = settings.isSoundOn(ctx);
                isVibrationNeed =settings. isVibrationOn(ctx);
                soundOn = isSoundOn;
                vibrationNeeded = isVibrationNeed;
            }
            // build notification
            if (isNotificationOn) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setAutoCancel(true);
                // Falls back to the number when there is no display name.
                if (name != null && !TextUtils.isEmpty(name)) {
                    mBuilder.setContentText(name);
                } else {
                    mBuilder.setContentText(number);
                }
                // The light is on for 1000 ms and off for 1000 ms, in the ARGB color taken from
                // the settings.
                if (isLightIndicatorOn)
                    mBuilder.setLights(lightIndicatorColor, 1000, 1000);
                // With request code 0 and FLAG_UPDATE_CURRENT, the missed-call and voice mail
                // notifications share one pending intent, and each new post replaces its extras.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
                PendingIntent resultPendingIntent = null;
                if (resultIntent != null) {
                    stackBuilder.addNextIntent(resultIntent);
                    resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                }
                mBuilder.setContentIntent(resultPendingIntent);
                mNotificationManager.notify(notificationKey, mBuilder.build());
            }
            // Plays now; this also unregisters the receiver of an earlier event.
            soundAndVibration(ctx, type, isVibrationNeed, isSoundOn);
            // Replays sound and vibration with the same settings the next time the screen turns
            // on. soundAndVibration then unregisters this receiver, so it fires once. Exceptions
            // from a player or pool in a bad state are logged.
            wakeLockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        try {
                            soundAndVibration(ctx, type, vibrationNeeded, soundOn);
                        }catch (IllegalStateException | IllegalArgumentException e){
                            e.printStackTrace();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Registration failures are logged; the event has already played once above.
            try {
                ctx.registerReceiver(wakeLockReceiver, filter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the missed-call notification and stops vibration, the voice mail stream and the
     * ringtone. It then rebuilds the players from the current settings, so a changed sound setting
     * takes effect for the next event.
     */
    public static void cancelUnnecessaryNotification(Context ctx) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(MISSING_CALL_LIGHT_NOTIFICATION_KEY);
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (pool != null) {
            pool.stop(voiceMailStreamId);
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
            // The player cannot be reused after release(), so it is dropped, and loadSounds below
            // creates a new one when the incoming-call sound is on.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        loadSounds(ctx);
    }

    /**
     * Removes both incoming-call ids; sound and vibration are left to stopPlaySound and
     * stopVibrate.
     */
    public static void stopIncomingCallNotification(Context ctx) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(INCOMING_CALL_NOTIFICATION_KEY);
        manager.cancel(INCOMING_CALL_LIGHT_NOTIFICATION_KEY);
    }

    /**
     * Plays nothing for missed calls, or for a type whose player loadSounds has not created.
     */
    private static void playSound(Context ctx, int type){

        if(type == VOICE_MAIL_TYPE && pool != null){
            voiceMailStreamId = pool.play(voiceMailId, 100, 100, 1, 0, 1);

        }
        if(type == INCOMING_CALL_TYPE && mediaPlayer != null){
            // A stopped player must be prepared again before start, so stop, prepare and seek run
            // on every play, including the first, even though MediaPlayer.create returns a
            // prepared player.
            mediaPlayer.stop();
            try{
                AudioManager mAudioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
                // Raises the ring stream four steps above the user's level while the call rings;
                // stopPlaySound restores it.
                if (ringVolume < 0) {
                    ringVolume = mAudioManager.getStreamVolume(mAudioManager.STREAM_RING);
                }
                mAudioManager.setStreamVolume(mAudioManager.STREAM_RING, ringVolume+4, 0);
                Log.d("Amizaar", "playSound " + mAudioManager.getStreamVolume(mAudioManager.STREAM_RING));
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
            }catch (IOException | IllegalStateException e){
                e.printStackTrace();
            }
            mediaPlayer.start();
        }
    }

    /**
     * Creates the single-stream SoundPool on the ring stream once. It then loads the voice mail
     * sound from the saved URI, resolved to a file path by Util, and the raw call_ringtone
     * resource for incoming calls, each only when its sound setting is on.
     */
    public static void loadSounds(Context ctx) {
        if (pool == null) {
            pool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        }else{
            pool.stop(voiceMailId);
        }
        if (getVoiceMailSettings().isSoundOn(ctx) && pool != null ) {
            String vmsAudio = Util.getAudioFullPathByUri(ctx, Uri.parse(getVoiceMailSettings().getSoundAudio(ctx)));
            // Nothing is loaded when the URI gives no path, so voiceMailId keeps its earlier
            // value.
            if (vmsAudio != null && !TextUtils.isEmpty(vmsAudio)) {
                voiceMailId = pool.load(vmsAudio, 1);
            }
        }
        if(getIncomingCallSettings().isSoundOn(ctx)){
            // getIdentifier returns 0 when the package has no raw resource of that name, and then
            // no ringtone player is made.
            int resID = ctx.getResources().getIdentifier("call_ringtone", "raw", ctx.getPackageName());
            if(resID != 0){
                mediaPlayer = MediaPlayer.create(ctx, resID);
                // Looping keeps the ringtone going until stopPlaySound or
                // cancelUnnecessaryNotification stops it.
                mediaPlayer.setLooping(true);
            }
        }

    }
    /**
     * Stops the voice mail stream and the ringtone, then puts back the saved ring volume.
     * Resetting ringVolume to -1 lets the next playSound save the user's level afresh. It uses the
     * application context, so callers pass no context.
     */
    public static void stopPlaySound(){
        if(pool != null && voiceMailId != 0){
            pool.stop(voiceMailStreamId);
        }
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        if(ringVolume >= 0){
            AudioManager audioManager = (AudioManager) FreeFlyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
            ringVolume = -1;
        }
    }

    public static void stopVibrate(){
        if(vibrator != null){
            vibrator.cancel();
        }
    }

    /**
     * Returns false when the global switch is off. Otherwise, if silent hours are on and the
     * current time falls inside the window, only exception numbers pass. Times are compared as
     * hour*100+minute in local time; for example, 22:30 becomes 2230.
     */
    private static boolean isNotify(Context ctx, String number) {
        boolean notify = true;
        if (!getNotificationState(ctx)) {
            notify = false;
        } else {
            SilentHoursSettings shSettings = getSilentHoursSettings();
            if (shSettings.isNotificationOn(ctx)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                int current = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
                // The stored from and to values are milliseconds, and only their hour and minute
                // in the default time zone matter. The defaults, 20 h and 27 h after the epoch,
                // give 2000 and 300 in a UTC zone.
                calendar.setTime(new Date(shSettings.getFromSilentHour(ctx)));
                int from = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
                calendar.setTime(new Date(shSettings.getToSilentHour(ctx)));
                int to = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
                // inside silent hours only exception numbers are notified
                if ((to >= from || current >= from || current <= to) && (to <= from || (current >= from && current <= to))) {
                    HashSet<String> numbers = shSettings.getExceptionsNumbers(ctx);
                    notify = numbers.contains(number);
                }
            }
        }
        return notify;
    }

    /**
     * Read-only view of the silent-hours settings used by isNotify; silent hours stay off until
     * enabled.
     */
    static public class SilentHoursSettings {

        public boolean isNotificationOn(Context ctx) {
            return getSharedPreferences(ctx).getBoolean(SILENT_HOURS_NOTIFICATION_STATE_KEY, false);
        }

        /**
         * The set is empty by default, so during silent hours with no exceptions no number is
         * notified.
         */
        public HashSet<String> getExceptionsNumbers(Context ctx) {
            // A copy: a change made in place to the set the preferences hold counts as no change
            // on save, and never reaches the file.
            return new HashSet<String>(getSharedPreferences(ctx).getStringSet(SILENT_HOURS_EXCEPTIONS_KEY, new HashSet<String>()));
        }

        public long getFromSilentHour(Context ctx) {
            return getSharedPreferences(ctx).getLong(SILENT_HOURS_FROM_KEY, 1000 * 60 * 60 * 20);
        }

        public long getToSilentHour(Context ctx) {
            return getSharedPreferences(ctx).getLong(SILENT_HOURS_TO_KEY, 1000 * 60 * 60 * 27);
        }
    }

    /**
     * Read-only view of the voice mail settings; sound, vibration and notification default to on,
     * and the values are written through the save methods with the matching keys.
     */
    static public class VoiceMailSettings {
        public boolean isSoundOn(Context ctx) {
            return getSharedPreferences(ctx).getBoolean(VOICE_MAIL_SOUND_STATE_KEY, true);
        }

        public boolean isVibrationOn(Context ctx){
            return getSharedPreferences(ctx).getBoolean(VOICE_MAIL_VIBRATION_STATE_KEY, true);
        }

        public boolean isNotificationOn(Context ctx) {
            return getSharedPreferences(ctx).getBoolean(VOICE_MAIL_NOTIFICATION_STATE_KEY, true);
        }

        /**
         * Falls back to the system's default notification sound URI, or to an empty string when
         * there is none; loadSounds turns this into a file path.
         */
        public String getSoundAudio(Context ctx) {
            Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION);
            return getSharedPreferences(ctx).getString(VOICE_MAIL_SOUND_AUDIO_KEY, soundUri == null ? "" : soundUri.toString());
        }

    }

    /**
     * Read-only view of the missed-call settings; the notification and light default to on.
     */
    static public class MissedCallSettings {

        public boolean isNotificationOn(Context ctx) {
            return getSharedPreferences(ctx).getBoolean(MISSED_CALL_NOTIFICATION_STATE_KEY, true);
        }

        public boolean isLightIndicatorOn(Context ctx) {
            return getSharedPreferences(ctx).getBoolean(MISSED_CALL_LIGHT_STATE_KEY, true);
        }

        /**
         * ARGB color passed to setLights; the default 0xFFFF0000 is opaque red.
         */
        public int getLightIndicatorColor(Context ctx) {
            return getSharedPreferences(ctx).getInt(MISSED_CALL_LIGHT_COLOR_KEY, 0xFFFF0000);
        }
    }

    /**
     * Read-only view of the incoming-call settings; every flag defaults to on.
     */
    static public class IncomingCallSettings {
         public boolean isSoundOn(Context ctx) {
            return getSharedPreferences(ctx).getBoolean(INCOMING_CALL_SOUND_STATE_KEY, true);
        }

        public boolean isVibrationOn(Context ctx){
            return getSharedPreferences(ctx).getBoolean(INCOMING_CALL_VIBRATION_STATE_KEY, true);
        }

        public boolean isNotificationOn(Context ctx) {
            return getSharedPreferences(ctx).getBoolean(INCOMING_CALL_NOTIFICATION_STATE_KEY, true);
        }

        public boolean isLightIndicatorOn(Context ctx) {
            return getSharedPreferences(ctx).getBoolean(INCOMING_CALL_LIGHT_STATE_KEY, true);
        }

        /**
         * Same ARGB default as the missed-call color, opaque red.
         */
        public int getLightIndicatorColor(Context ctx) {
            return getSharedPreferences(ctx).getInt(INCOMING_CALL_LIGHT_COLOR_KEY, 0xFFFF0000);
        }

    }
}
