/*
 * A dialog fragment that lets the user pick, record, play and delete .wav greeting files in a
 * per-profile folder, then hands the chosen file path back to its target fragment. onCreateDialog
 * splits the starting path into folder and file name, builds the views, wires the listeners and
 * fills the spinner from the folder's .wav files, with a default entry first. A short state
 * (standard, playing or recording) decides what the record and play controls do when clicked, and
 * changeButtonsByState redraws them to match. Accept sends the selected path through the target
 * fragment's onActivityResult under FILENAME_INTENT_KEY, and onDestroyView stops any recording or
 * playback still running.
 */
package com.norviro.freefly881.lib.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails.ExtAudioRecorder;
import com.norviro.freefly881.lib.utils.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class RecordDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Each toggle in onClick only starts from STANDARD_STATE, so recording and playing are never
	 * active together.
	 */
	private static final short STANDARD_STATE = 0;
	private static final short PLAYING_STATE = 1;
	private static final short RECORDING_STATE = 2;

	public static final String FILENAME_INTENT_KEY = "file_name";

	public static final String FILE_EXTENSION = ".wav";

	private ArrayList<String> recordsList;
	private String currentFolderPath;
	private ExtAudioRecorder extAudioRecorder;
	private MediaPlayer mediaPlayer;
	private short state;
	private String fileName;

	// UI
	private Spinner recordSpinner;
	private ImageButton recordStopRecordButton;
	private ImageButton playPauseButton;
	private TextView recordStopRecordTV;
	private TextView playPauseTV;
	private TextView cancelButton;
	private TextView acceptButton;
	private EditText newRecordEditText;
	private ImageButton delSpinnerRecordButton;
	private Resources res;

	/**
	 * Initial path from the constructor; it is saved under "path" and restored in onCreateDialog
	 * so a dialog recreated through the no-argument constructor still has it.
	 */
	private String filePath;

	public RecordDialog() {
	}

	public RecordDialog(Context ctx, String filePath) {
		this.filePath = filePath;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			filePath = savedInstanceState.getString("path");
		res = getActivity().getResources();

		// init must run before initData, because initSpinnerData reads the currentFolderPath and
		// fileName it sets.
		init(filePath);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_voice_greeting_record, null);

		// initUi must come first, since the listener and data setup both use the view fields it
		// fills.
		initUi(view);
		initListeners();
		initData();

		builder.setView(view);
		builder.setTitle(res.getString(R.string.change_voice_mail_greetings));

		return builder.create();
	}

	private void init(String filePath) {
		state = STANDARD_STATE;
		// For "/m/greeting_messages/p1/hello.wav" this gives fileName "hello.wav" and folder
		// "/m/greeting_messages/p1/", keeping the trailing slash so later paths can be built by
		// plain concatenation.
		int fileLastIndexOfSl = filePath.lastIndexOf("/");
		fileName = filePath.substring(fileLastIndexOfSl + 1);
		currentFolderPath = filePath.substring(0, fileLastIndexOfSl + 1);
		String profileId = FreeFlyApplication.getInstance().getProfileId();
		// A folder that lacks the current profile id is replaced by that profile's
		// greeting_messages media folder, again ending in a slash.
		if (!currentFolderPath.contains(profileId)) {
			currentFolderPath = Util.getApplicationBasicMediaFolder(
					"greeting_messages/" + profileId) + "/";
		}
	}

	private void initUi(View view) {
		recordSpinner = (Spinner) view.findViewById(R.id.file_spinner);
		recordStopRecordButton = (ImageButton) view
				.findViewById(R.id.record_stop_record_bttn);
		playPauseButton = (ImageButton) view.findViewById(R.id.play_pause_bttn);
		recordStopRecordTV = (TextView) view
				.findViewById(R.id.record_stop_record_tv);
		playPauseTV = (TextView) view.findViewById(R.id.play_pause_tv);
		cancelButton = (TextView) view.findViewById(R.id.cancel);
		acceptButton = (TextView) view.findViewById(R.id.accept);
		newRecordEditText = (EditText) view.findViewById(R.id.new_record_et);
		delSpinnerRecordButton = (ImageButton) view
				.findViewById(R.id.del_record_ib);
	}

	private void initData() {
		initSpinnerData();
		changeButtonsByState(STANDARD_STATE);
	}

	private void initSpinnerData() {
		recordsList = new ArrayList<String>();

		loadFileListByCurrentFolder();

		recordSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, recordsList));
		recordSpinner.setSelection(getSpinnerSelectionByFileName(fileName));

	}

	/**
	 * Refills the same list object the spinner adapter holds, so later calls only need to reselect
	 * or notify the adapter. When the folder does not exist the list stays empty and gets no
	 * default entry.
	 */
	private void loadFileListByCurrentFolder() {
		recordsList.clear();
		File path = new File(currentFolderPath);
		if (path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fileName) {
					File sel = new File(dir, fileName);
					return sel.canRead() && sel.isFile()
							&& fileName.toLowerCase().endsWith(FILE_EXTENSION);
				}
			};

			String[] fileList = path.list(filter);

			if (fileList != null) {
				for (String fileName : fileList) {
					// Removes every ".wav" occurrence, so "a.wav.wav" becomes "a". A file named
					// only ".wav" gives an empty name and is skipped.
					String newFileName = fileName.replace(FILE_EXTENSION, "");
					if (!TextUtils.isEmpty(newFileName))
						recordsList.add(newFileName);
				}
				Collections.sort(recordsList);
			}
			// Inserted after sorting so the default entry always stays at index 0, the fallback
			// selection.
			recordsList.add(0, res.getString(R.string.default_string));
		}
	}

	private int getSpinnerSelectionByFileName(String fileName) {
		// Cuts from the last ".wav" onward, so "hello.wav" matches the spinner entry "hello". When
		// no entry matches, 0 selects the default entry.
		if (fileName.contains(FILE_EXTENSION))
			fileName = fileName.substring(0,
					fileName.lastIndexOf(FILE_EXTENSION));
		SpinnerAdapter adapter = recordSpinner.getAdapter();
		for (int i = 0, size = adapter.getCount(); i < size; i++) {
			if (((String) adapter.getItem(i)).equals(fileName))
				return i;
		}
		return 0;
	}

	private void initListeners() {
		playPauseButton.setOnClickListener(this);
		recordStopRecordButton.setOnClickListener(this);
		playPauseTV.setOnClickListener(this);
		recordStopRecordTV.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		delSpinnerRecordButton.setOnClickListener(this);
		newRecordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing a name enables the record button and clearing it disables it, because a
				// recording needs a file name.
				boolean isEmpty = s.length() == 0;
				changeRecordButtonByNewRecordEditTextState(isEmpty);
			}
		});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.record_stop_record_bttn
				|| id == R.id.record_stop_record_tv) {
			// The typed name becomes the recording's file name, so an empty field only shows an
			// error and leaves the state unchanged.
			if (newRecordEditText.length() > 0) {
				newRecordEditText.setError(null);
				if (state == STANDARD_STATE) {
					state = RECORDING_STATE;
					startRecording(newRecordEditText.getText().toString());
				} else if (state == RECORDING_STATE) {
					state = STANDARD_STATE;
					stopRecording();
					loadFileListByCurrentFolder();
					// fileName was set to the typed name in startRecording, so the new recording
					// is selected after the reload.
					recordSpinner
							.setSelection(getSpinnerSelectionByFileName(fileName));
					// Clearing the field fires afterTextChanged, which disables the record button
					// until a new name is typed.
					newRecordEditText.setText("");
				}
				changeButtonsByState(state);
			} else {
				newRecordEditText.setError(getActivity().getResources()
						.getString(R.string.error_name_is_blank));
			}
		} else if (id == R.id.play_pause_bttn || id == R.id.play_pause_tv) {
			if (state == STANDARD_STATE) {
				state = PLAYING_STATE;
				startPlaying(getFileStringBySpinnerData());
			} else if (state == PLAYING_STATE) {
				state = STANDARD_STATE;
				stopPlaying();
			}
			changeButtonsByState(state);
		} else if (id == R.id.cancel) {
			dismiss();
		} else if (id == R.id.accept) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(FILENAME_INTENT_KEY,
					getFileStringBySpinnerData());
			// The caller must have set a target fragment with setTargetFragment; the result goes
			// to it directly rather than through an activity.
			getTargetFragment().onActivityResult(getTargetRequestCode(),
					Activity.RESULT_OK, resultIntent);
			dismiss();
		} else if (id == R.id.del_record_ib) {
			String fileName = getFileStringBySpinnerData();
			// If the file cannot be deleted, the list and selection stay as they were.
			if (new File(fileName).delete()) {
				loadFileListByCurrentFolder();
				((ArrayAdapter<?>) recordSpinner.getAdapter())
						.notifyDataSetChanged();
				recordSpinner.setSelection(0);
			}
		}
	}

	/**
	 * Standard restores the record button from the name field and re-enables play; playing
	 * disables record; recording disables play and shows the stop image.
	 */
	private void changeButtonsByState(short state) {
		switch (state) {
		case STANDARD_STATE:
			changeRecordButtonByNewRecordEditTextState(newRecordEditText
					.length() == 0 ? true : false);

			playPauseButton.setImageResource(R.drawable.red_play);
			playPauseButton.setEnabled(true);

			playPauseTV.setText(res.getString(R.string.play));
			recordStopRecordTV.setText(res.getString(R.string.start_recording));
			break;
		case PLAYING_STATE:
			recordStopRecordButton.setImageResource(R.drawable.black_rec);
			playPauseButton.setImageResource(R.drawable.red_pause);
			recordStopRecordButton.setEnabled(false);
			playPauseTV.setText(res.getString(R.string.pause));
			break;
		case RECORDING_STATE:
			recordStopRecordButton
					.setImageResource(R.drawable.red_stop_playback);
			playPauseButton.setImageResource(R.drawable.black_play);
			playPauseButton.setEnabled(false);
			recordStopRecordTV.setText(res.getString(R.string.stop_recording));
			break;
		default:
			break;
		}
	}

	private void changeRecordButtonByNewRecordEditTextState(
			boolean isNewRecordEditTextEmpty) {
		// The enabled check keeps the stop image shown while recording when the name is edited to
		// something non-empty.
		if (isNewRecordEditTextEmpty) {
			recordStopRecordButton.setImageResource(R.drawable.black_rec);
			recordStopRecordButton.setEnabled(false);
		} else if (!recordStopRecordButton.isEnabled()) {
			recordStopRecordButton.setImageResource(R.drawable.red_start_rec);
			recordStopRecordButton.setEnabled(true);
		}
	}

	private void startRecording(String fileName) {
		this.fileName = fileName;
		String outputPath = currentFolderPath + fileName;
		// A typed name such as "greeting" becomes folder + "greeting.wav"; a name already
		// containing ".wav" is used as typed.
		if (!outputPath.contains(".wav"))
			outputPath += ".wav";
		extAudioRecorder = ExtAudioRecorder.getInstanse(false);
		// The output file must be set before prepare, and prepare must come before start.
		extAudioRecorder.setOutputFile(outputPath);
		extAudioRecorder.prepare();
		extAudioRecorder.start();
	}

	private void stopRecording() {
		// The null check covers a stop before any recording was ever started.
		if (extAudioRecorder != null) {
			extAudioRecorder.stop();
			extAudioRecorder.release();
		}
	}

	private void startPlaying(String fileName) {
		String selectedItemString = (String) recordSpinner.getSelectedItem();
		// Choosing the default entry plays nothing and only redraws the buttons.
		if(selectedItemString.equals(res.getString(R.string.default_string))){
			changeButtonsByState(STANDARD_STATE);
		}
		else {
			// One player is reused; reset returns a used player to its idle state so that
			// setDataSource is accepted again.
			if (mediaPlayer == null)
				mediaPlayer = new MediaPlayer();
			else
				mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(fileName);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// When playback ends by itself, the dialog returns to standard so play can
						// be pressed again.
						if (!mp.isPlaying()) {
							state = STANDARD_STATE;
							changeButtonsByState(STANDARD_STATE);
						}
					}
				});

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void stopPlaying() {
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.stop();
	}

	/**
	 * Selecting "hello" with folder "/m/greeting_messages/p1/" gives
	 * "/m/greeting_messages/p1/hello.wav". The default entry cuts the folder back to just before
	 * the profile id, giving "/m/greeting_messages/" + default name + ".wav".
	 */
	private String getFileStringBySpinnerData() {
		String returnFile = recordSpinner.getSelectedItem().toString();
		String filePath = currentFolderPath;
		if (returnFile.equals(res.getString(R.string.default_string))) {
			filePath = filePath.substring(0, filePath.lastIndexOf(FreeFlyApplication.getInstance().getProfileId()));
		}	
		return filePath + returnFile + FILE_EXTENSION;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", filePath);
	}

	@Override
	public void onDestroyView() {
		// Stops an active recording or playback so it does not continue after the dialog's views
		// are gone.
		super.onDestroyView();
		if (state == RECORDING_STATE)
			stopRecording();
		else if (state == PLAYING_STATE)
			stopPlaying();
	}
}
