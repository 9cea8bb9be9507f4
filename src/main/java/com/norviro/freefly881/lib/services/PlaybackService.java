/*
 * Plays one audio file at a time with MediaPlayer and reports its progress over EventBus. Each
 * start command releases any current player, prepares the new file synchronously and starts it. A
 * Runnable on the main Handler then posts the position, duration and playing state every 200 ms
 * while playing, and once more when playback pauses or ends. Pause, resume and stop arrive as
 * main-thread events. onDestroy frees the player and removes the sticky progress event.
 */
package com.norviro.freefly881.lib.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.widget.PlaybackDialog;
import com.norviro.freefly881.lib.utils.IntentUtils;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * Plays the audio file named by the extra "ff_playback_file_path" (a call recording, a received or
 * a scheduled voice mail). PlaybackDialog shows it: the service posts its progress as a sticky
 * PlaybackDialog.OnPlaybackProgressEvent, and the dialog posts OnPlayPauseEvent and
 * OnStopPlaybackEvent back.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener {

    private static final int PROGRESS_PERIOD_MS = 200;

    private MediaPlayer mediaPlayer;
    private Handler handler = new Handler();

    /**
     * Posts one progress event and reschedules itself only while playing. Pausing or finishing
     * therefore leaves one last event with isPlaying false and ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            postProgress();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.postDelayed(this, PROGRESS_PERIOD_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so the dialog's events reach this service
        // only while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent.getStringExtra(IntentUtils.EXTRA_PLAYBACK_FILE_PATH);
        // A new start replaces whatever was playing, along with its pending progress updates.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(path);
            // prepare is synchronous and runs on the main thread, so the file is fully loaded
            // before start.
            mediaPlayer.prepare();
            mediaPlayer.start();
            updateProgress();
        } catch (IOException e) {
            Log.e("PlaybackService", "can't play " + path, e);
            releasePlayer();
            Toast.makeText(this, R.string.playback_failed, Toast.LENGTH_SHORT).show();
            EventBus.getDefault().postSticky(new PlaybackDialog.OnPlaybackFailedEvent());
            stopSelf();
        }
        // START_NOT_STICKY: the system does not restart playback after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Posts the final position with isPlaying false. The service keeps running until the
        // dialog sends OnStopPlaybackEvent.
        updateProgress();
    }

    public void onEventMainThread(OnPlayPauseEvent event) {
        // Ignored when there is no player, for example after a failed start.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
            updateProgress();
        }
    }

    public void onEventMainThread(OnStopPlaybackEvent event) {
        stopSelf();
    }

    private void updateProgress() {
        // Removing any pending run first keeps at most one updater queued, so pause and resume
        // never start a second loop.
        handler.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    /**
     * Called only while mediaPlayer is non-null: from start, resume and completion, and from the
     * Runnable, which is cancelled before the player is released.
     */
    private void postProgress() {
        EventBus.getDefault().postSticky(new PlaybackDialog.OnPlaybackProgressEvent(
                mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration(), mediaPlayer.isPlaying()));
    }

    private void releasePlayer() {
        // The queued update is cancelled before the release, so it never reads a released or null
        // player.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        EventBus.getDefault().unregister(this);
        // Sticky events outlive the service; removing this one keeps a later dialog from showing
        // the old position.
        EventBus.getDefault().removeStickyEvent(PlaybackDialog.OnPlaybackProgressEvent.class);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started service only; binding is not supported.
        return null;
    }

    /** Posted by PlaybackDialog's play/pause button: pauses a playing file, plays a paused one. */
    public static class OnPlayPauseEvent {
    }

    /** Posted when PlaybackDialog closes: the playback stops and the service ends. */
    public static class OnStopPlaybackEvent {
    }
}
