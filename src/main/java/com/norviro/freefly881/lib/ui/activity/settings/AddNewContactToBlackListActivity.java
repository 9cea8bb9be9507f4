/*
 * Hosts the fragment for adding a contact to the black list inside the shared frame layout. It
 * also creates an ActivityTransAction for itself and hands it to FragmentTransAction each time it
 * resumes.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.os.Bundle;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.ui.fragment.listeners.ActivityTransAction;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.fragment.settings.AddNewContactToBlackListFragment;

public class AddNewContactToBlackListActivity extends BaseActivity {

	/**
	 * Built once in onCreate and registered again on every resume.
	 */
	private ActivityTransAction transAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);
		
		getFragmentManager().beginTransaction()
        .replace(R.id.fragment, new AddNewContactToBlackListFragment())
        .commit();
		
		transAction = new ActivityTransAction(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume renews the hand-off each time this screen returns to the front,
		// after another screen may have registered its own.
		FragmentTransAction.setTransAction(transAction);
	}
}
