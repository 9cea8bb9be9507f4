/*
 * Edits three general settings: the voice mail folder, the records folder and whether dial pad
 * tones are on. The values are loaded from GeneralSettingsUtil into the views and changed there
 * through row clicks and folder pickers. They are written back only when the options menu's
 * set-settings item is chosen, which also removes the fragment. Leaving any other way discards the
 * edits, since the views are the only place they are kept.
 */
package com.norviro.freefly881.lib.ui.fragment.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.widget.FileDialog;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;

import java.io.File;
import java.util.HashMap;

public class GeneralSettingsFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * These text views and the toggle hold the edited values until they are saved.
	 */
	private TextView voiceMailFolderTV, recordsFolderTV;
	private ToggleButton dialpadTonesTB;
	private ImageButton playButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_general_settings,
				container, false);

		initUi(view);
		initData();

		return view;
	}

	private void initUi(View mainView) {
		dialpadTonesTB = (ToggleButton) mainView
				.findViewById(R.id.dialpad_tones_tb);
		voiceMailFolderTV = (TextView) mainView
				.findViewById(R.id.voice_mail_folder_tv);
		recordsFolderTV = (TextView) mainView.findViewById(R.id.record_folder_tv);
		playButton = (ImageButton) mainView.findViewById(R.id.voice_greeting_play_button);

		// Clicks are taken on the surrounding rows rather than on the toggle or text views, and
		// each is routed through onClick by view id.
		mainView.findViewById(R.id.dialpad_tones_ll).setOnClickListener(this);
		mainView.findViewById(R.id.voice_mail_folder_ll).setOnClickListener(this);
		mainView.findViewById(R.id.record_folder_ll).setOnClickListener(this);
		playButton.setOnClickListener(this);
	}

	private void initData() {
		voiceMailFolderTV
				.setText(GeneralSettingsUtil.getVoiceMailFolder(getActivity()));
		recordsFolderTV
		.setText(GeneralSettingsUtil.getRecordsFolder(getActivity()));
		dialpadTonesTB
				.setChecked(GeneralSettingsUtil.isDialPadTonesOn(getActivity()));
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.dialpad_tones_ll) {
			// Flips the toggle.
			dialpadTonesTB.setChecked(!dialpadTonesTB.isChecked());
		} else if (viewId == R.id.voice_mail_folder_ll) {
			// The picker opens at the folder currently shown, which may be an unsaved choice from
			// an earlier pick.
			File mVoicePath = new File(voiceMailFolderTV.getText().toString());
			FileDialog fileVoiceDialog = new FileDialog(getActivity(),
					mVoicePath);
			fileVoiceDialog
					.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
						@Override
						public void directorySelected(File directory) {
							voiceMailFolderTV.setText(directory.toString());
						}
					});
			// Directory mode lets the user choose a folder rather than a file. The chosen folder
			// only updates the text view.
			fileVoiceDialog.setSelectDirectoryOption(true);
			fileVoiceDialog.showDialog();
		} else if (viewId == R.id.record_folder_ll) {
			File mRecordPath = new File(recordsFolderTV.getText().toString());
			FileDialog fileRecordDialog = new FileDialog(getActivity(),
					mRecordPath);
			fileRecordDialog
					.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
						@Override
						public void directorySelected(File directory) {
							recordsFolderTV.setText(directory.toString());
						}
					});
			fileRecordDialog.setSelectDirectoryOption(true);
			fileRecordDialog.showDialog();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.general_settings, menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Required for onCreateOptionsMenu to be called, which adds the save item.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.action_set_settings) {
			HashMap<String, String> stringPreferences = new HashMap<String, String>();
			// Keys under which GeneralSettingsUtil receives the two folder paths; the tone flag is
			// passed separately.
			stringPreferences.put("voice_mail_folder",
					voiceMailFolderTV.getText().toString());
			stringPreferences.put("records_folder",
					recordsFolderTV.getText().toString());
			GeneralSettingsUtil.savePreferences(getActivity(),
					stringPreferences, dialpadTonesTB.isChecked());
			// The fragment closes only after the values have been handed over for saving.
			FragmentTransAction.removeFragment(this);

			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
