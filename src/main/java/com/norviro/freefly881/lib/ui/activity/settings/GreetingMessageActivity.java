/*
 * Shows the greeting message screen by placing a new GreetingMessageFragment into the frame
 * layout's fragment container.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.os.Bundle;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.ui.fragment.settings.GreetingMessageFragment;

public class GreetingMessageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);
		
		getFragmentManager().beginTransaction()
        .replace(R.id.fragment, new GreetingMessageFragment())
        .commit();
	}

}
