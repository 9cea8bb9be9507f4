/*
 * Last sign-up screen: it shows the number from the newly stored profile and, when the start
 * button is pressed, opens the main screen by its action and closes itself.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;

/**
 * Last sign-up screen, started in a new task once the profile, token and account are stored. It
 * greets the user with the new FreeFly number and goes on to the main screen.
 */
public class WelcomeActivity extends ActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // portrait_only is a resource flag, so the lock can differ between device configurations.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The profile must already be set when this screen starts.
        String number = FreeFlyApplication.getInstance().getProfile().getNumber();
        ((TextView) findViewById(R.id.welcomeTv)).setText(getString(R.string.welcome_number, number));
        findViewById(R.id.startButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.startButton) {
            startActivity(new Intent("com.norviro.freefly881.mainactivity.start"));
            // finish keeps Back from returning here; MainActivity then finds the stored token and
            // shows its tabs.
            finish();
        }
    }
}
