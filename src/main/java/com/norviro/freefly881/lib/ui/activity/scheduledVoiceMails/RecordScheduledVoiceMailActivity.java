/*
 * Records a voice mail of roughly thirty seconds at most into a WAV file, lets the user play it
 * back, and on confirmation uploads it with its delivery date and target number. One state field,
 * changed only in onClick, decides whether each button starts or stops its mode. A one-second
 * timer loop shares startTime with both modes to show elapsed time and press the active button
 * when a limit is reached. The upload runs in an AsyncTask. Only a reply without errors stores a
 * scheduled voice mail row and a history row and returns to the main screen.
 */
package com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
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
import com.norviro.freefly881.lib.data.gson.requests.FfGson;
import com.norviro.freefly881.lib.data.model.HistoryCallCell;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.ScheduledVoiceMailsProvider;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordScheduledVoiceMailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Path appended to FreeFlyApplication.BASE_URL for the upload; the next three constants are
     * the multipart part names for the JSON description, the session token and the audio file.
     */
    public static final String URL = "voice_mail/add_scheduled";
    public static final String INPUT = "input";
    public static final String AUTH = "auth";
    public static final String VOICE_MAIL = "voicemail";
    
    /**
     * Recording and playing exclude each other, because each mode disables the other mode's button
     * until it stops.
     */
    private static final short STANDARD_STATE = 0;
    private static final short RECORDING_STATE = 1;
    private static final short PLAYING_STATE = 2;

    private Button recordBtn;
    private Button playBtn;
    private String number;
    private String receivedDate;
    private short state;
    private TextView scheduledRecordTimerTV;
    
    private MediaPlayer mediaPlayer;
    private ContentResolver mContentResolver;
    private String recordedFileName;
    /**
     * Copy of recordedFileName taken when the user accepts; the upload sends this file, and both
     * stored rows point to it.
     */
    private String sendedFileName;
    private String deliveryDateString;
    /**
     * Epoch milliseconds parsed from the intent date in initData and written to both local rows;
     * deliveryDateString is the same moment in the form sent to the server.
     */
    private long deliveryDateLong;
    private long totalDurationLong;
    /**
     * Whole seconds of the recording as text; it is sent in the upload, and the timer uses it to
     * end playback. getDuration refills it after each recording and after a configuration change.
     */
    private String totalDurationString;
    private String contactId;
    private String userId;
    
    private long startTime;     /* Needed for timer */
    /**
     * Rows in the scheduled voice mails provider, read once in initData; new recordings are
     * refused once it reaches 10.
     */
    private int countOfRecordedScheduledVoiceMails = 0;
    private boolean wasRecordRecorded;
    /**
     * Set on the background thread only after the server accepted the file and the local rows were
     * written; onPostExecute reads it.
     */
    private boolean wasUploaded;
    private ExtAudioRecorder extAudioRecorder;
    
    private ProgressDialog progress;

    /**
     * Timer mechanism
     */
    private Handler timerHandler = new Handler();
    /**
     * Runs on the main thread through timerHandler, once per second. timeSwapBuff stays 0, so
     * updatedTime is just the time since startTime.
     */
    private Runnable updateTimerThread = new Runnable() {
        int timeInMilliseconds = 0;
        int updatedTime = 0;
        int timeSwapBuff = 0;
        
        @Override
        public void run() {
            timeInMilliseconds = (int) (SystemClock.uptimeMillis() - startTime);
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (updatedTime / 1000);
            // From second 25 of a recording the time turns red; disableTimer sets it back to
            // black.
            if (secs >= 25 && state == RECORDING_STATE) {
                scheduledRecordTimerTV.setTextColor(Color.RED);
            }
            scheduledRecordTimerTV.setText("00:"
                    + String.format("%02d", secs));
            //Stop recording or playing when the max time (30 sec) or the end of the file is reached
            if (secs > 30 
                    || (state == PLAYING_STATE
                         && !TextUtils.isEmpty(totalDurationString)
                         && secs > Integer.valueOf(totalDurationString) ) ) {
                // Clicking the active button goes through onClick, so the usual stop path resets
                // state, buttons and timer. Recording ends on the tick where secs reaches 31.
                // Playback of a file whose duration text is 7 ends on the tick showing 00:08.
                if (state == RECORDING_STATE) {
                    recordBtn.performClick();
                } else {
                    playBtn.performClick();
                }
            } else {
                // The next tick is scheduled only while no limit was hit; disableTimer cancels a
                // pending one.
                timerHandler.postDelayed(this, 1000);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_scheduled_voice_mail);
        mContentResolver = getContentResolver();
        Intent intent = getIntent();
        // The date extra must match the dd.MM.yyyy HH:mm pattern that initData parses; the number
        // is used in the file name, the upload and the stored rows.
        number = intent.getStringExtra("ff_extra_contact_number");
        receivedDate = intent.getStringExtra("ff_extra_delivery_date");
        
        initUi();
        initListeners();

        // The file path survives a configuration change through
        // onRetainCustomNonConfigurationInstance once something is or was being recorded. A
        // non-empty value means a recording already exists, so playback is allowed and its length
        // is read again, because totalDurationString is not retained.
        recordedFileName = (String) getLastCustomNonConfigurationInstance();
        if (TextUtils.isEmpty(recordedFileName)) {
            recordedFileName = GeneralSettingsUtil.getVoiceMailFolder(this) + File.separator
                    + getRecordedFileName();
        } else {
            wasRecordRecorded = true;
            playBtn.setEnabled(true);
            getDuration(); //!!!To keep total_duration value (otherwise it will be empty)
        }
        initData();
    }

    /**
     * The framework asks for this before the old instance's onDestroy runs, so a rotation during
     * recording still sees RECORDING_STATE and keeps the path. onDestroy then stops that
     * recording. Returning null makes the next instance create a new file name.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return wasRecordRecorded || state == RECORDING_STATE ? recordedFileName : null;
    }

    private void initUi() {
        scheduledRecordTimerTV = (TextView) findViewById(R.id.scheduledRecordTimer);
        recordBtn = (Button) findViewById(R.id.record_stop_record_scheduled_button);
        playBtn = (Button) findViewById(R.id.play_pause_scheduled_button);
        playBtn.setEnabled(false);
    }

    private void initListeners() {
        recordBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
    }

    /**
     * Turns the received date into epoch milliseconds and into the yyyy-MM-dd'T'HH:mm:ssZZZ form,
     * with seconds 00 and the device's offset such as +0100, both in the default time zone. It
     * then counts every stored scheduled voice mail, for all users, to enforce the limit of 10.
     */
    private void initData() {
        Date date = null;
        DateFormat dateFormatReceived = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        DateFormat dateFormatDelivery = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
        try {
            date = dateFormatReceived.parse(receivedDate);
            deliveryDateLong = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        deliveryDateString = dateFormatDelivery.format(date);

        Cursor cursor = mContentResolver.query(ScheduledVoiceMailsProvider.URI,
                null,
                null,
                null,
                null);
        if (cursor != null) {
            countOfRecordedScheduledVoiceMails = cursor.getCount();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record_scheduled_voice_mail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Sending needs a finished recording and no recording in progress; playback is stopped
        // first so the timer cannot click buttons during the upload.
        if (id == R.id.action_accept_record_scheduled) {
            if (!wasRecordRecorded || state == RECORDING_STATE) {
                Toast.makeText(this, R.string.you_havent_recorded_voice_mail, Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (state == PLAYING_STATE) {
                    stopPlaying();
                }
                // uploadScheduled and saveScheduledVoiceMail read sendedFileName; onPostExecute
                // later blanks recordedFileName without affecting it.
                sendedFileName = recordedFileName;
                UploadScheduledTask uploadScheduledTask = new UploadScheduledTask(this);
                uploadScheduledTask.execute();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // Each button only toggles its own mode, starting from STANDARD_STATE or stopping from its
        // own state; a click that matches neither branch does nothing.
        int id = view.getId();
        if (id == R.id.record_stop_record_scheduled_button) {
            if (state == STANDARD_STATE) {
                // The count is the one read when the screen opened, so recordings made here and
                // not yet sent do not raise it.
                if (countOfRecordedScheduledVoiceMails >= 10) {
                    Toast.makeText(this, R.string.delete_previous_scheduled_voice_mails,
                            Toast.LENGTH_SHORT).show();
                } else {
                    state = RECORDING_STATE;
                    playBtn.setEnabled(false); //To avoid playing file while recording
                    //Change button'es name
                    recordBtn.setText(getResources().getString(R.string.stop_scheduled_recording));
                    startRecording();
                }
            } else if (state == RECORDING_STATE) {
                state = STANDARD_STATE;
                recordBtn.setText(getResources().getString(R.string.record_scheduled_again));
                playBtn.setEnabled(true); //Allow pay recorded file
                stopRecording();
                wasRecordRecorded = true;
            }
        } else if (id == R.id.play_pause_scheduled_button) {
            if (state == STANDARD_STATE) {
                state = PLAYING_STATE;
                playBtn.setText(getResources().getString(R.string.pause_scheduled));
                recordBtn.setEnabled(false); //To avoid recording while playing the file
                startPlaying();
            } else if (state == PLAYING_STATE) {
                state = STANDARD_STATE;
                recordBtn.setEnabled(true); //Allow record mode
                playBtn.setText(getResources().getString(R.string.play_scheduled));
                stopPlaying();
            }
        }
    }

    /**
     * Starts a new recording.
     */
    private void startRecording() {
        Log.d("Robin", "startRecording: " + recordedFileName);
        // Each take is written to the same recordedFileName path; the recorder is obtained again
        // for every take because stopRecording releases it.
        extAudioRecorder = ExtAudioRecorder.getInstanse(false);
        extAudioRecorder.setOutputFile(recordedFileName);
        extAudioRecorder.prepare();

        // startTime is set just before start, so the timer counts from capture start; the
        // zero-delay post shows 00:00 at once.
        startTime = SystemClock.uptimeMillis();
        extAudioRecorder.start();
        timerHandler.postDelayed(updateTimerThread, 0);
    }

    private void stopRecording() {
        Log.d("Robin", "stopRecording: " + recordedFileName);
        extAudioRecorder.stop();
        extAudioRecorder.release();
        disableTimer();
        // Reads the finished file to fill totalDurationString and totalDurationLong before any
        // playback or upload.
        getDuration();
    }

    /**
     * Obtain duration of the file for writing it into database
     */
    private void getDuration() {
        // One MediaPlayer is shared with playback; a used player has to be reset to idle before
        // setDataSource can be called again.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(recordedFileName);
            mediaPlayer.prepare();
            // getDuration is in milliseconds and integer division truncates, so 7400 ms becomes 7.
            totalDurationString = "" + mediaPlayer.getDuration() / 1000;

            try {
                // totalDurationLong, stored as length and call_duration, comes from parsing the
                // millisecond count with the SSS pattern; on an IOException both duration values
                // keep their previous contents.
                totalDurationLong = new SimpleDateFormat("SSS").parse("" + mediaPlayer.getDuration()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            Log.e("Robin", "startPlaying prepare() failed");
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
            // prepare is synchronous, so the timer and playback start only once the file is ready.
            // There is no completion listener, so the timer is what ends playback.
            mediaPlayer.setDataSource(recordedFileName);
            mediaPlayer.prepare();
            startTime = SystemClock.uptimeMillis();
            timerHandler.postDelayed(updateTimerThread, 0);
            mediaPlayer.start();
        } catch (IOException e) {
            Log.e("Robin", "startPlaying prepare() failed");
            e.printStackTrace();
        }
    }

    private void stopPlaying() {
        // Playback may already have finished, and then stop is skipped; the player is kept for
        // reuse. It exists here because PLAYING_STATE is only entered right before startPlaying
        // creates it.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        disableTimer();
    }

    private void disableTimer() {
        // Clears the text and color and cancels any pending tick, so no later performClick can
        // fire.
        scheduledRecordTimerTV.setText("");
        scheduledRecordTimerTV.setTextColor(Color.BLACK);
        timerHandler.removeCallbacks(updateTimerThread);
    }

    /**
     * Store in database information about scheduled voice mail
     */
    private void saveScheduledVoiceMail(String receivedFileName) {
        // Runs on the upload task's background thread. Without a number, contactId and userId are
        // not looked up, and the rows get whatever those fields already hold.
        if (number != null) {
            getContactIdByNumber(); //Get contactId
        }

        // Two separate batches, each with its own catch, so a failed scheduled voice mail insert
        // does not stop the history insert. The server's file name is stored as received_name and
        // the local path as voice_mail_path.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // create a new operation to apply to the resolver
        operations.add(
                ContentProviderOperation.newInsert(ScheduledVoiceMailsProvider.URI)
                        .withValue("contactId", contactId)
                        .withValue("number", number)
                        .withValue("delivery_date", deliveryDateLong)
                        .withValue("length", totalDurationLong)
                        .withValue("userId", userId)
                        .withValue("received_name", receivedFileName)
                        .withValue("voice_mail_path", sendedFileName)
                        .build()
        );
        try {
            mContentResolver.applyBatch("com.norviro.freefly881", operations);
            mContentResolver.notifyChange(ScheduledVoiceMailsProvider.URI, null, false);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }

        // The list is reused, so it is emptied first to keep the first row from being inserted
        // again.
        operations.clear();
        //Additionally store scheduled voice mail into HISTORY
        operations.add(
                ContentProviderOperation.newInsert(HistoryRecordsProvider.URI)
                        .withValue("contact_number", number)
                        .withValue("call_date", deliveryDateLong)
                        .withValue("call_duration", totalDurationLong)
                        .withValue("status_code", HistoryCallCell.OUTCOMING_VOICE_MAIL_CODE)
                        .withValue("userId", userId)
                        .withValue("voice_mail_path", sendedFileName)
                        .build()
        );
        try {
            mContentResolver.applyBatch("com.norviro.freefly881", operations);
            mContentResolver.notifyChange(HistoryRecordsProvider.URI, null, false);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Get contactId by contact's number
     */
    private void getContactIdByNumber() {
        String[] PROJECTION = new String[]{"_id",
                "number"};
        
        // userId comes from the newest profile; without one, neither userId nor contactId is set.
        Profile profile = getProfile();
        if (profile != null) {
            userId = Integer.toString(profile.getId());
            
            Cursor cursor = mContentResolver.query(ContactsProvider.URI,
                    PROJECTION,
                    "userId=?",
                    new String[] {userId},
                    null);
            assert cursor != null;

            // All of the user's contacts are loaded as id-to-number pairs and scanned for an exact
            // match with number. If several share it, whichever the HashMap iteration reaches last
            // wins. With no match, contactId keeps its earlier value.
            HashMap<String, String> entryContactsMap = new HashMap<String, String>();
            while (cursor.moveToNext()) {
                entryContactsMap.put("" + cursor.getInt(0), cursor.getString(1));
            }
            cursor.close();

            for (Map.Entry<String, String> entry : entryContactsMap.entrySet()) {
                String id = entry.getKey();
                String contactNumber = entry.getValue();
                if (number.equals(contactNumber)) {
                    contactId = id;
                }
            }
        }

    }

    /**
     * Generate name of file where user's speech will be recorded to
     *
     * @return file name
     */
    private String getRecordedFileName() {
        // Gives ScheduledVoiceMail_<number>_MM.dd.yyyy_HH.mm.ss.wav with second resolution; a null
        // number appears as the text null.
        long yourmilliseconds = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy_HH.mm.ss");
        Date resultdate = new Date(yourmilliseconds);
        return "ScheduledVoiceMail_" + number + "_" + sdf.format(resultdate)
                + ".wav";
    }
    
    private Profile getProfile() {
        // Sorting by _id descending and taking the first row picks the profile with the highest
        // id; no rows gives null.
        Cursor cursor = mContentResolver.query(UserProvider.URI,
                Profile.PROFILE_PROJECTION,
                null, null,
                "_id DESC");
        DeveloperUtils.michaelLog("cursor - " + cursor + " cursor.count - " + cursor.getCount());
        Profile profile = null;
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            profile = new Profile(cursor);
        }
        return profile;
    }
    
    /**
     * Shows an indeterminate progress dialog, runs uploadScheduled off the main thread, then on
     * the main thread acts on wasUploaded.
     */
    private class UploadScheduledTask extends AsyncTask<Void, Void, Void>{
        private Context ctx;
        
        UploadScheduledTask(Context ctx) {
            this.ctx = ctx;
        }
        
        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(ctx, "", "", true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            uploadScheduled();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // uploadScheduled catches every exception; when the voice mail was not sent and
            // stored, the screen stays with an error so it can be sent again. Otherwise the app's
            // main screen is started in a new, cleared task.
            progress.dismiss();
            if (!wasUploaded) {
                Toast.makeText(ctx, R.string.error, Toast.LENGTH_LONG).show();
                return;
            }
            finish(); //Close current activity
            
            Intent intent = new Intent("com.norviro.freefly881.mainactivity.start");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            
            recordedFileName = ""; //To avoid uploading record once more
        }
        
    }
    
    /**
     * Builds one multipart POST holding the session token, the Gson JSON of FfGson (duration in
     * seconds, formatted delivery date, number) and the recorded file. It sends it with a blocking
     * HttpClient call, so it has to stay off the main thread, and any exception leaves wasUploaded
     * false.
     */
    private void uploadScheduled() {
        FfGson ffGson = new FfGson(totalDurationString, deliveryDateString, number);
        File sourceFile = new File(sendedFileName);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(FreeFlyApplication.BASE_URL + "/" + URL);
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        //Get SessionToken for auth
        String sessionToken = Util.getSessionToken(this);
        multipartEntityBuilder.addTextBody(AUTH, sessionToken);
        
        //Uplod info about scheduled voice mail
        Gson gson = new Gson();
        DeveloperUtils.michaelLog(gson.toJson(ffGson));
        multipartEntityBuilder.addTextBody(INPUT, gson.toJson(ffGson));
        
        if (sourceFile != null) {
            multipartEntityBuilder.addBinaryBody(VOICE_MAIL, sourceFile);
        }

        HttpEntity entity = multipartEntityBuilder.build();
        httpPost.setEntity(entity);

        HttpResponse response = null;
        HttpEntity r_entity = null;
        String responseString = null;
        try {
            response = httpClient.execute(httpPost);
            r_entity = response.getEntity();

            responseString = EntityUtils.toString(r_entity);
            String receivedFileName;
            // The local rows are written only when the server answers with JSON holding "result"
            // and no errors. Any network or parse failure leaves nothing stored locally.
            JSONObject json = new JSONObject(responseString);
            if (!json.isNull("errors")) {
                throw new JSONException(json.getString("errors"));
            }
            receivedFileName = json.getString("result");
            saveScheduledVoiceMail(receivedFileName);
            wasUploaded = true;

        } catch (Exception e) {
            DeveloperUtils.michaelLog("exception - " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Stop corresponding action when destroying activity 
     */
    @Override
    protected void onDestroy() {
        // Ending an active mode here stops and releases the recorder or player work and cancels
        // the timer, so no tick touches views after destruction.
        if (state == RECORDING_STATE) {
            stopRecording();
        } else if (state == PLAYING_STATE) {
            stopPlaying();
        }
        super.onDestroy();
    }

}
