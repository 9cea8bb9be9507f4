/*
 * Hosts the scheduled voice mail list by placing a new ScheduledVoiceMailsListFragment into the
 * fragment container of the shared frame layout.
 */
package com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails;

import android.os.Bundle;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.ui.fragment.ScheduledVoiceMailsListFragment;

/**
 * This is the activity that hosts the scheduled voice mails list
 */

public class ScheduledVoiceMailsListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);
		
		// replace, rather than add, leaves one list fragment in the container each time onCreate
		// runs.
		getFragmentManager().beginTransaction()
		.replace(R.id.fragment, new ScheduledVoiceMailsListFragment())
        .commit();
	}

}
