/*
 * Lets the user play, replace or reset the voicemail greeting for the current profile. The
 * greeting's file path lives in a per-profile SharedPreferences file whose name is built in
 * onCreateView, so that must run before any preference read or write. Playback uses one
 * MediaPlayer shared by startPlaying, stopPlaying and onStop, and the play/stop button icon
 * follows its state. Resetting, or receiving a new path in onActivityResult, stores the path first
 * and then posts it to the server on a background thread, sending only the auth token when the
 * path is the default one.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.RecordGreetingActivity;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

public class GreetingMessageFragment extends Fragment implements View.OnClickListener {

    /**
     * Static and reassigned on each onCreateView, so it holds the preference file name of
     * whichever profile last created this view: "general_message" followed by the profile id.
     */
    public static String GENERAL_MESSAGE_PREFERENCE_NAME;

    public static final String VOICE_MAIL_GREETINGS_FILENAME_KEY = "voice_mail_greetings_filename";
    public static final String URL = "user/save_greeting_message";
    /**
     * Request key for dialog RecordGreetingActivity
     */
    private static final int DIALOG_REQUEST_KEY = 432;

    /**
     * Created with the fragment and reused for every play; startPlaying resets it before each new
     * data source.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    private ImageButton playStopButton;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_greeting_message,
                container, false);
        // Must be set before initUi wires the clicks, since every click path reads or writes the
        // preferences named here.
        GENERAL_MESSAGE_PREFERENCE_NAME = "general_message" + FreeFlyApplication.getInstance().getProfileId();
        initUi(view);
        return view;
    }

    private void initUi(View mainView){
        mainView.findViewById(R.id.greeting_message_listen_view).setOnClickListener(this);
        mainView.findViewById(R.id.greeting_message_change_your_own_view).setOnClickListener(this);
        mainView.findViewById(R.id.reset_to_default_bt).setOnClickListener(this);
        playStopButton = (ImageButton) mainView.findViewById(R.id.stop_start_listen_ib);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The listen row toggles: a playing player is stopped, otherwise playback starts.
        if (id == R.id.greeting_message_listen_view){
            if(mediaPlayer.isPlaying()){
                stopPlaying();
            } else{
                startPlaying();
            }
        } else if (id == R.id.greeting_message_change_your_own_view){
            showRecordActivity();
        } else if (id == R.id.reset_to_default_bt){
            // The stored path becomes the default path, which startPlaying treats as "not recorded
            // yet".
            setGreetingMessageFile(getActivity(), getDefaultGreetingMessageFile());
            //Call method which deleting previous greeting message
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadGreetingMsg(true);
                }
            }).start();
            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
        }
    }

    private void startPlaying() {
        String filePath = getGreetingMessageFile(getActivity());
        // Exact string comparison: when the stored path equals the default path, nothing is played
        // and only a notice is shown.
        if(filePath.equals(getDefaultGreetingMessageFile())){
            playStopButton.setBackgroundResource(android.R.drawable.ic_media_play);
            Toast.makeText(getActivity(), getString(R.string.greeting_message_not_recorded_yet),
                    Toast.LENGTH_LONG).show();
        } else {
            playStopButton.setBackgroundResource(android.R.drawable.ic_media_pause);
            // reset returns the player to its idle state so setDataSource can be called again
            // after an earlier play or stop.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Set after start on each play; it restores the play icon when the clip ends.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if(!mp.isPlaying()){
                            playStopButton.setBackgroundResource(android.R.drawable.ic_media_play);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * The icon switches first, so it shows play even when nothing was playing.
     */
    private void stopPlaying(){
        playStopButton.setBackgroundResource(android.R.drawable.ic_media_play);
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
    }

    private void showRecordActivity(){
        Intent intent = new Intent(getActivity(), RecordGreetingActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Halts playback when the fragment leaves the screen; the player itself is kept for the
        // next play.
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
    }

    /**
     * Uploads or simply deletes previous greeting message
     * @param isDefaultGreeting - if true don't use file
     */
    private void uploadGreetingMsg(boolean isDefaultGreeting) {
        // The application context is used, not getActivity(), which returns null once the fragment
        // is detached while this worker thread is still running.
        Context ctx = FreeFlyApplication.getInstance().getApplicationContext();
        String authToken = Util.getSessionToken(ctx);
        // Built from the stored path even for a default request; it is attached only when
        // isDefaultGreeting is false.
        File file = new File(getGreetingMessageFile(ctx));

        //Preparing request to upload new or delete previous greeting message
        HttpClient httpclient = new DefaultHttpClient();
        // The endpoint is BASE_URL, a slash, then URL, e.g. BASE_URL +
        // "/user/save_greeting_message".
        HttpPost httppost = new HttpPost(FreeFlyApplication.BASE_URL + "/" +
                GreetingMessageFragment.URL);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Every request carries the "auth" field, whatever the value of isDefaultGreeting.
        builder.addTextBody("auth", authToken);
        if(!isDefaultGreeting) {
            builder.addBinaryBody("file", file);
        }
        //Execute
        HttpEntity ent = builder.build();
        httppost.setEntity(ent);
        try {
            // The response is not read; any exception, including a network error, is logged and
            // swallowed, so the caller gets no signal of failure.
            httpclient.execute(httppost);
        } catch (Exception e) {
            DeveloperUtils.michaelLog("exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously, so the background upload started right after this call reads
     * the new path from the preferences.
     */
    private void setGreetingMessageFile(Context context, String filePath){
        context.getSharedPreferences(GENERAL_MESSAGE_PREFERENCE_NAME,
                Context.MODE_PRIVATE).edit().putString(
                VOICE_MAIL_GREETINGS_FILENAME_KEY,
                filePath).commit();
    }

    /**
     * Falls back to the default path when no path is stored, so a missing key never yields null.
     */
    public String getGreetingMessageFile(Context context){
        return context.getSharedPreferences(GENERAL_MESSAGE_PREFERENCE_NAME,
                Context.MODE_PRIVATE).getString(
                VOICE_MAIL_GREETINGS_FILENAME_KEY,
                getDefaultGreetingMessageFile());
    }

    /**
     * Builds "<greeting_messages media folder>/<default_string>.wav"; the same string is stored on
     * reset and compared in startPlaying and onActivityResult.
     */
    private String getDefaultGreetingMessageFile(){
        return Util.getApplicationBasicMediaFolder(
                "greeting_messages"
        ) + "/" + FreeFlyApplication.getInstance().getResources().getString(R.string.default_string)
                + ".wav";

    }

    /**
     * On a matching OK result, stores the recorded file's path and uploads it on a worker thread;
     * if that path equals the default path, the upload sends no file.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DIALOG_REQUEST_KEY && resultCode == Activity.RESULT_OK) {
            // Precondition: data and its "file_name" extra must be non-null, because filename is
            // dereferenced below.
            String filename = data.getStringExtra("file_name");
            setGreetingMessageFile(FreeFlyApplication.getInstance().getApplicationContext(), filename);
            final boolean isDefaultGreeting = filename.equals(getDefaultGreetingMessageFile());
            //Call method which uploads greeting message in separate thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadGreetingMsg(isDefaultGreeting);
                }
            }).start();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

}
