/*
 * Dialog fragment that talks to PlaybackService only through the default EventBus. It subscribes
 * between onStart and onStop and draws each progress event into the bar, the time label and the
 * play/pause label. It posts play/pause and stop events. A failure event closes it, and every
 * close, including that one, stops playback.
 */
package com.norviro.freefly881.lib.ui.widget;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.services.PlaybackService;

import de.greenrobot.event.EventBus;

/**
 * Shows the playback that PlaybackService performs: its progress and a play/pause button. The
 * service posts OnPlaybackProgressEvent (sticky, so the dialog gets the latest one whenever it
 * opens); the button posts PlaybackService.OnPlayPauseEvent, and closing the dialog posts
 * PlaybackService.OnStopPlaybackEvent.
 */
public class PlaybackDialog extends DialogFragment implements View.OnClickListener {

	private ProgressBar progressBar;
	private TextView timeTv;
	private Button playPauseButton;

	/** For re-creation by the system. */
	public PlaybackDialog() {
	}

	/** The callers pass their context; the dialog uses the activity it is shown in. */
	public PlaybackDialog(Context context) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.playback);
		View view = inflater.inflate(R.layout.dialog_playback, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.playback_progress);
		timeTv = (TextView) view.findViewById(R.id.playback_time_tv);
		playPauseButton = (Button) view.findViewById(R.id.playback_play_pause_btn);
		playPauseButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering sticky delivers the last progress event at once, so a newly opened dialog
		// shows the current state; the views already exist, because onCreateView runs before
		// onStart.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		EventBus.getDefault().post(new PlaybackService.OnPlayPauseEvent());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Posted on every dismissal, including the one a failure event triggers, so the service
		// stops whenever the dialog goes away.
		EventBus.getDefault().post(new PlaybackService.OnStopPlaybackEvent());
	}

	public void onEventMainThread(OnPlaybackProgressEvent event) {
		// The max is set before the progress so the position is not clamped to an older, shorter
		// duration.
		progressBar.setMax(event.duration);
		progressBar.setProgress(event.position);
		timeTv.setText(formatTime(event.position) + " / " + formatTime(event.duration));
		playPauseButton.setText(event.playing ? R.string.pause : R.string.play);
	}

	public void onEventMainThread(OnPlaybackFailedEvent event) {
		// The failure is removed from the sticky events first; otherwise the next dialog to open
		// would receive it on registering and close at once.
		EventBus.getDefault().removeStickyEvent(event);
		dismiss();
	}

	/** 65000 ms gives "1:05". */
	private String formatTime(int ms) {
		// Minutes are not wrapped into hours: 3725000 ms shows as 62:05.
		int seconds = ms / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/** Posted by PlaybackService: where the playback is, in ms, and whether it plays. */
	public static class OnPlaybackProgressEvent {
		public final int position;
		public final int duration;
		public final boolean playing;

		public OnPlaybackProgressEvent(int position, int duration, boolean playing) {
			this.position = position;
			this.duration = duration;
			this.playing = playing;
		}
	}

	/** Posted by PlaybackService when the file can't be played: the dialog closes. */
	public static class OnPlaybackFailedEvent {
	}
}
