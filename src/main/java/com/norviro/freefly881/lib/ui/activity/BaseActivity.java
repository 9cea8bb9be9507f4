/*
 * Shared onCreate for screens that extend it: portrait is forced when the boolean resource is
 * true, and the back indicator is set as the up button.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.norviro.freefly881.lib.R;

/**
 * Base of the app's secondary screens: portrait when R.bool.portrait_only is set, and an up arrow
 * in the action bar. The screens handle android.R.id.home themselves.
 */
public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // getSupportActionBar is null when the theme has no action bar, so subclasses need a theme
        // that provides one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
    }
}
