/*
 * Shows the about screen by putting a new AboutFreeFlyFragment into the frame layout's fragment
 * container when the activity is created.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.os.Bundle;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.ui.fragment.settings.AboutFreeFlyFragment;

public class AboutFreeFlyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);
		
		getFragmentManager().beginTransaction()
        .replace(R.id.fragment, new AboutFreeFlyFragment())
        .commit();
	}
}
