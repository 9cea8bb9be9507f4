/*
 * Records a short voice greeting to a WAV file, plays it back, and uploads it to the server. Taps
 * on the record and play buttons move a three-value state field between idle, recording and
 * playing, and the other button is disabled so both never run at once. A single Runnable, posted
 * on a main-thread Handler, ticks once a second to show elapsed seconds and stops the current
 * action by clicking its button: a recording past 30 seconds, or playback past the file's length.
 * The accept menu item runs an AsyncTask that stores the file path in per-profile preferences,
 * reads it back and posts the file as multipart.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails.ExtAudioRecorder;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RecordGreetingActivity extends ActionBarActivity implements View.OnClickListener{
    /**
     * Relative endpoint; uploadGreetingMsg joins it to FreeFlyApplication.BASE_URL with a slash.
     */
    public static final String URL = "user/save_greeting_message";

    /**
     * onClick only moves between STANDARD and RECORDING or between STANDARD and PLAYING, never
     * straight from recording to playing.
     */
    private static final short STANDARD_STATE = 0;
    private static final short RECORDING_STATE = 1;
    private static final short PLAYING_STATE = 2;

    public static final String FILE_EXTENSION = ".wav";
    public static final String VOICE_MAIL_GREETINGS_FILENAME_KEY = "voice_mail_greetings_filename";
    /**
     * Rebuilt in every onCreate from the profile id. Because it is static, the newest instance
     * decides the preferences file that setGreetingMessageFile and getGreetingMessageFile open,
     * and both need onCreate to have run first.
     */
    public static String GENERAL_MESSAGE_PREFERENCE_NAME;

    /**
     * A UI reference
     */
    private Button recordBtn;
    private Button playBtn;
    private TextView scheduledRecordTimerTV;


    /**
     * Starts at 0, which is STANDARD_STATE.
     */
    private short state;
    private ExtAudioRecorder extAudioRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * Full path under the greeting folder with a fixed file name, so each new recording overwrites
     * the last one.
     */
    private String recordedFileName;
    /**
     * Set once a recording has been stopped or restored; it gates the accept action and whether
     * the path is kept across recreation.
     */
    private boolean wasRecordRecorded;
    /**
     * Written on the worker thread in uploadGreetingMsg and read in onPostExecute on the main
     * thread.
     */
    private boolean wasUploaded;
    private String number;



    private ProgressDialog progress;
    /**
     * Whole seconds of the recorded file as text, set by getDuration; the timer compares playback
     * time against it.
     */
    private String totalDurationString;
    /**
     * Uptime in milliseconds when recording or playback began; each tick measures elapsed time
     * from here.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_scheduled_voice_mail);

        // Example: profile id 42 gives "general_message42".
        GENERAL_MESSAGE_PREFERENCE_NAME = "general_message" + FreeFlyApplication.getInstance().getProfileId();


        initUi();
        initListeners();

        // The file path survives a configuration change through
        // onRetainCustomNonConfigurationInstance once something is or was being recorded. A
        // non-empty value means a recording already exists, so playback is enabled and the
        // duration is read again.
        recordedFileName = (String) getLastCustomNonConfigurationInstance();
        if (TextUtils.isEmpty(recordedFileName)) {
            // Builds a path like <greeting folder>/Greeting_message.wav.
            recordedFileName = GeneralSettingsUtil.getGreetingFolder(this) + File.separator + getRecordedFileName();
        } else {
            wasRecordRecorded = true;
            playBtn.setEnabled(true);
            // Reads the length again so the timer can end playback of the restored file.
            getDuration();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns null when nothing has been recorded and no recording is running, so the next
        // onCreate builds the default path and leaves Play disabled.
        return wasRecordRecorded || state == RECORDING_STATE ? recordedFileName : null;
    }

    private void initUi() {
        scheduledRecordTimerTV = (TextView) findViewById(R.id.scheduledRecordTimer);
        recordBtn = (Button) findViewById(R.id.record_stop_record_scheduled_button);
        playBtn = (Button) findViewById(R.id.play_pause_scheduled_button);
        // Play stays disabled until a recording exists.
        playBtn.setEnabled(false);
    }

    private void initListeners() {
        recordBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.record_scheduled_voice_mail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean res;

        if (id == R.id.action_accept_record_scheduled) {
            // Refuses to upload while recording is still running or when there is nothing to send.
            if (!wasRecordRecorded || state == RECORDING_STATE ) {
                Toast.makeText(this, R.string.greeting_not_recorded, Toast.LENGTH_SHORT).show();
            } else {
                // In PLAYING_STATE, performClick runs the pause branch of onClick, which stops
                // playback and resets state before the upload.
                if (state == PLAYING_STATE) {
                    playBtn.performClick();
                }

                // The activity itself is the Context; onPostExecute casts it back to call finish.
                UploadGreetingTask uploadGreetingTask = new UploadGreetingTask(this);
                uploadGreetingTask.execute();
            }

            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }


    @Override
    public void onClick(final View v) {
        int viewId = v.getId();
        if (viewId == R.id.record_stop_record_scheduled_button) {
            if (state == STANDARD_STATE) {
                // The state changes before the work starts, so every timer tick sees
                // RECORDING_STATE.
                state = RECORDING_STATE;
                playBtn.setEnabled(false);
                recordBtn.setText(getResources().getString(R.string.stop_scheduled_recording));
                startRecording();
            } else if (state == RECORDING_STATE) {
                state = STANDARD_STATE;
                recordBtn.setText(getResources().getString(R.string.record_scheduled_again));
                playBtn.setEnabled(true);
                stopRecording();
                // Set after stopRecording, which has already read the new file's duration.
                wasRecordRecorded = true;
            }
        } else if (viewId == R.id.play_pause_scheduled_button) {
            if (state == STANDARD_STATE) {
                state = PLAYING_STATE;
                playBtn.setText(getResources().getString(R.string.pause_scheduled));
                // Record is disabled during playback so the file is not rewritten while it is
                // being read.
                recordBtn.setEnabled(false);
                startPlaying();
            } else if (state == PLAYING_STATE) {
                state = STANDARD_STATE;
                recordBtn.setEnabled(true);
                playBtn.setText(getResources().getString(R.string.play_scheduled));
                stopPlaying();
            }
        }
    }

    private void startRecording() {
        Log.d("Greeting", "startRecording: " + recordedFileName);
        extAudioRecorder = ExtAudioRecorder.getInstanse(false);

        extAudioRecorder.setOutputFile(recordedFileName);
        extAudioRecorder.prepare();
        // Taken just before start so the timer counts from the moment recording begins.
        startTime = SystemClock.uptimeMillis();
        extAudioRecorder.start();
        // A zero delay makes the first tick show 00:00 right away; each tick then schedules the
        // next.
        timerHandler.postDelayed(updateTimerThread, 0);
    }

    private void stopRecording() {
        Log.d("Greeting", "stopRecording: " + recordedFileName);
        // The null check covers a stop with no recorder created.
        if (extAudioRecorder != null) {
            extAudioRecorder.stop();
            extAudioRecorder.release();
        }

        // Clears the label and pending ticks first, then reads the length of the file just
        // written.
        disableTimer();
        getDuration();
    }

    /**
     * Reuses one MediaPlayer; reset returns it to the idle state, which setDataSource needs on an
     * instance that was used before.
     */
    private void getDuration(){
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        try {
            mediaPlayer.setDataSource(recordedFileName);
            mediaPlayer.prepare();
            // Integer division truncates: 4800 ms gives "4".
            totalDurationString = mediaPlayer.getDuration()/1000 + "";
        } catch (IOException e) {
            Log.e("Greeting", "startPlaying prepare() failed");
            e.printStackTrace();
        }
    }


    private void startPlaying() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        try {
            mediaPlayer.setDataSource(recordedFileName);
            mediaPlayer.prepare();

            // The timer restarts from zero for playback.
            startTime = SystemClock.uptimeMillis();
            timerHandler.postDelayed(updateTimerThread, 0);
            mediaPlayer.start();

        } catch (IOException e) {
            Log.e("Greeting", "startPlaying prepare() failed");
            e.printStackTrace();
        }
    }

    private void stopPlaying() {
        // After playback ends on its own isPlaying is false, so stop is called only when audio is
        // still running.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        disableTimer();
    }

    private void disableTimer() {
        // The colour is reset too, because a long recording turns the label red.
        scheduledRecordTimerTV.setText("");
        scheduledRecordTimerTV.setTextColor(Color.BLACK);
        timerHandler.removeCallbacks(updateTimerThread);
    }

    private String getRecordedFileName() {
        return "Greeting_message" + FILE_EXTENSION;
    }

    @Override
    protected void onDestroy() {
        // Stops the recorder or the player and removes pending ticks before the activity goes
        // away.
        if (state == RECORDING_STATE) {
            stopRecording();
        } else if(state == PLAYING_STATE) {
            stopPlaying();
        }

        super.onDestroy();
    }


    /**
     * Created on the main thread when the activity is built, so the Runnable runs on the UI thread
     * and may update views.
     */
    private Handler timerHandler = new Handler();
    private Runnable updateTimerThread = new Runnable() {
        int timeInMilliseconds = 0;
        int updatedTime = 0;
        // timeSwapBuff never changes, so updatedTime always equals the time elapsed since
        // startTime.
        int timeSwapBuff = 0;

        @Override
        public void run() {
            timeInMilliseconds = (int) (SystemClock.uptimeMillis() - startTime);
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);

            // The label turns red from 25 seconds on, only while recording, as a warning before
            // the 30-second limit.
            if (secs >= 25 && state == RECORDING_STATE) {
                scheduledRecordTimerTV.setTextColor(Color.RED);
            }
            // The minutes are always "00" because both actions stop at about 31 seconds; 7 seconds
            // shows "00:07".
            scheduledRecordTimerTV.setText("00:" + String.format("%02d", secs));

            // Recording stops at the first tick where secs is 31. Playback of a "12" file stops
            // when secs reaches 13. performClick sends the stop through onClick so the state and
            // the buttons change together.
            if (secs > 30 || (state == PLAYING_STATE && !TextUtils.isEmpty(totalDurationString) && secs > Integer.valueOf(totalDurationString))) {
                if (state == RECORDING_STATE) {
                    recordBtn.performClick();
                } else {
                    playBtn.performClick();
                }
            } else {
                // The chain stops when a stop path calls disableTimer, which removes the pending
                // tick.
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Shows a blocking progress dialog, uploads on a background thread, then closes the activity.
     * uploadGreetingMsg catches its own exceptions; when the post failed, the screen stays with an
     * error so the greeting can be sent again.
     */
    private class UploadGreetingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Used to show the dialog, show the error toast and finish the activity.
         */
        private Context ctx;

        UploadGreetingTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog with no title or message, stored in the activity's progress
            // field.
            progress = ProgressDialog.show(ctx, "", "", true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The network call blocks this worker thread, not the UI.
            uploadGreetingMsg();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progress.dismiss();
            if (!wasUploaded) {
                Toast.makeText(ctx, R.string.error, Toast.LENGTH_LONG).show();
                return;
            }
            ((RecordGreetingActivity) ctx).finish();
        }
    }


    /**
     * Stores the path in this profile's preferences first, then reads it back to choose the file.
     * The file is sent as multipart with the session token in the "auth" field. wasUploaded is set
     * when the server answers with no errors; exceptions are only logged.
     */
    private void uploadGreetingMsg() {
        // Uses the application context; the preferences file name comes from the static field set
        // in onCreate.
        setGreetingMessageFile(FreeFlyApplication.getInstance().getApplicationContext(), recordedFileName);
        Context ctx = FreeFlyApplication.getInstance().getApplicationContext();
        String sessionToken = Util.getSessionToken(ctx);
        // Reads back the path just stored; the default path is used only if the key is missing.
        File file = new File(getGreetingMessageFile(ctx));
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(FreeFlyApplication.BASE_URL + "/" + URL);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("auth", sessionToken);
        builder.addBinaryBody("file", file);

        HttpEntity entity = builder.build();
        post.setEntity(entity);

        try {
            HttpResponse response = client.execute(post);
            // The upload counts as successful when the JSON reply has no "errors" key or its value
            // is null; a body that is not JSON throws and leaves wasUploaded unchanged.
            wasUploaded = new JSONObject(EntityUtils.toString(response.getEntity())).isNull("errors");
        } catch (Exception e) {
            DeveloperUtils.michaelLog("exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void setGreetingMessageFile(Context context, String uri) {
        SharedPreferences customSharedPreference =
                context.getSharedPreferences(GENERAL_MESSAGE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the read in uploadGreetingMsg right after sees the new
        // path.
        customSharedPreference.edit().putString(VOICE_MAIL_GREETINGS_FILENAME_KEY, uri).commit();
    }

    public String getGreetingMessageFile(Context context) {
        SharedPreferences customSharedPreference =
                context.getSharedPreferences(GENERAL_MESSAGE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return customSharedPreference.getString(VOICE_MAIL_GREETINGS_FILENAME_KEY, getDefaultGreetingMessageFile());
    }


    private String getDefaultGreetingMessageFile() {
        // Default path: the "greeting_messages" media folder, the default_string resource, then
        // ".wav".
        return Util.getApplicationBasicMediaFolder("greeting_messages") + "/" + FreeFlyApplication.getInstance().getResources().getString(R.string.default_string) + ".wav";
    }
}
