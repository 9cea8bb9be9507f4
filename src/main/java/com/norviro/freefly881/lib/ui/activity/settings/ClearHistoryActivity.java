/*
 * Shows the clear history screen in the frame layout. It reuses the fragment that
 * FragmentTransAction last recorded if that fragment is a ClearHistoryFragment, and otherwise
 * creates a new one.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.app.Fragment;
import android.os.Bundle;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.ui.fragment.settings.ClearHistoryFragment;

public class ClearHistoryActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);
		
		// A null result or a fragment of another type fails the instanceof test, so a fresh
		// ClearHistoryFragment is used.
		Fragment lastFragment = FragmentTransAction.getLastFragment();
		if (lastFragment instanceof ClearHistoryFragment) {
			getFragmentManager().beginTransaction().replace(R.id.fragment, lastFragment).commit();
		} else {
			getFragmentManager().beginTransaction().replace(R.id.fragment, new ClearHistoryFragment()).commit();
		}
	}

}
