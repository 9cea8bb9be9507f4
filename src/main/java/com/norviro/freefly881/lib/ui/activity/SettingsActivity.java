/*
 * Settings hub that opens a separate activity for each settings area, writes the notification
 * toggle straight to NotificationSettingsUtil, and handles sign-out and account deletion itself.
 * Sign-out starts the main screen through an implicit action with the old task cleared and a
 * "logout" extra. Deleting the account sends a confirmation-code request to RestAPIService with a
 * result receiver. It freezes the orientation and shows a progress dialog while the request runs,
 * then opens DeleteAccountActivity on success or passes the error code to DeveloperUtils on
 * failure.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.user.DeleteAccountConfirmationCodeRequest;
import com.norviro.freefly881.lib.ui.activity.settings.AboutFreeFlyActivity;
import com.norviro.freefly881.lib.ui.activity.settings.BlockNumbersActivity;
import com.norviro.freefly881.lib.ui.activity.settings.CallRecordingsActivity;
import com.norviro.freefly881.lib.ui.activity.settings.ChangePasswordActivity;
import com.norviro.freefly881.lib.ui.activity.settings.ClearHistoryActivity;
import com.norviro.freefly881.lib.ui.activity.settings.DeleteAccountActivity;
import com.norviro.freefly881.lib.ui.activity.settings.GeneralSettingsActivity;
import com.norviro.freefly881.lib.ui.activity.settings.GreetingMessageActivity;
import com.norviro.freefly881.lib.ui.activity.settings.NotificationSettingsActivity;
import com.norviro.freefly881.lib.ui.activity.settings.ProfileActivity;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;

public class SettingsActivity extends ActionBarActivity implements View.OnClickListener{
    private TextView personal;
    private TextView changePassword;
    private TextView notifications;
    private TextView general;
    private TextView clearHistory;
    private TextView blockNumbers;
    private TextView greetingMessage;
    private TextView callRecordings;
    private TextView signOut;
    private TextView deleteAccount;
    private TextView aboutFreeFly;

    private ToggleButton notificationState;

    private ProgressDialog progress;
    private RestAPIResultReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // This screen is always portrait, unlike screens that check a resource first.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);


        initUi();
        initListeners();
    }

    private void initUi() {
        personal = (TextView) findViewById(R.id.personalTv);
        changePassword = (TextView) findViewById(R.id.changePasswordTv);
        notifications = (TextView) findViewById(R.id.notificationsTv);
        notificationState = (ToggleButton) findViewById(R.id.notificationsStateTB);
        // The saved state is applied before initListeners attaches the listener, so this call does
        // not trigger a write back.
        notificationState.setChecked(NotificationSettingsUtil.getNotificationState(this));
        general = (TextView) findViewById(R.id.generalTv);
        clearHistory = (TextView) findViewById(R.id.clearHistoryTv);
        blockNumbers = (TextView) findViewById(R.id.blockNumbersTv);
        greetingMessage = (TextView) findViewById(R.id.greetingMessageTv);
        callRecordings = (TextView) findViewById(R.id.callRecordingsTv);
        signOut = (TextView) findViewById(R.id.signOutTv);
        deleteAccount = (TextView) findViewById(R.id.deleteAccountTv);
        aboutFreeFly = (TextView) findViewById(R.id.aboutFreeFly881);

        // When Util.getSocialState is true the whole change-password row is hidden, not just its
        // label.
        if (Util.getSocialState(this)) {
            findViewById(R.id.change_password_layout).setVisibility(View.GONE);
        }

        Profile profile = FreeFlyApplication.getInstance().getProfile();

        // The label reads "business" only when a profile exists, Util.isChinese is true and the
        // company is non-empty; either label opens ProfileActivity.
        if (profile != null && Util.isChinese() && !TextUtils.isEmpty(profile.getCompany())) {
            personal.setText(getString(R.string.business));
        } else {
            personal.setText(getString(R.string.personal));
        }
    }

    private void initListeners() {
        personal.setOnClickListener(this);
        changePassword.setOnClickListener(this);
        notifications.setOnClickListener(this);
        general.setOnClickListener(this);
        clearHistory.setOnClickListener(this);
        blockNumbers.setOnClickListener(this);
        greetingMessage.setOnClickListener(this);
        callRecordings.setOnClickListener(this);
        signOut.setOnClickListener(this);
        deleteAccount.setOnClickListener(this);
        aboutFreeFly.setOnClickListener(this);
        // Each flip is saved at once; there is no separate save step.
        notificationState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NotificationSettingsUtil.setNotificationState(SettingsActivity.this, isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.blockNumbersTv) {
            startActivity(new Intent(this, BlockNumbersActivity.class));
        } else if (v.getId() == R.id.changePasswordTv) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
        } else if (v.getId() == R.id.notificationsTv) {
            startActivity(new Intent(this, NotificationSettingsActivity.class));
        } else if (v.getId() == R.id.generalTv) {
            startActivity(new Intent(this, GeneralSettingsActivity.class));
        } else if (v.getId() == R.id.personalTv) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (v.getId() == R.id.greetingMessageTv) {
            startActivity(new Intent(this, GreetingMessageActivity.class));
        } else if (v.getId() == R.id.callRecordingsTv) {
            startActivity(new Intent(this, CallRecordingsActivity.class));
        } else if (v.getId() == R.id.signOutTv) {
            // FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK clears the existing task, so Back cannot
            // return to settings after sign-out; the "action" extra asks the target to log out.
            Intent intent = new Intent("com.norviro.freefly881.mainactivity.start");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("action", "logout");
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.deleteAccountTv) {
            sendRemoveRequest();
        } else if (v.getId() == R.id.clearHistoryTv) {
            FragmentTransAction.nullLastFragment();
            startActivity(new Intent(this, ClearHistoryActivity.class));
        } else if (v.getId() == R.id.aboutFreeFly881) {
            startActivity(new Intent(this, AboutFreeFlyActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back; the result of super is still returned.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendRemoveRequest() {
        // The Handler is created on the main thread so results arrive there and can show dialogs
        // and start activities.
        mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(new RestAPIResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case RestAPIService.STATUS_RUNNING:
                        // The dialog is created only on STATUS_RUNNING; the finished and error
                        // branches dismiss it and expect RUNNING to have come first.
                        progress = ProgressDialog.show(SettingsActivity.this, "", "", true);
                        break;
                    case RestAPIService.STATUS_FINISHED:
                        progress.dismiss();
                        startActivity(new Intent(SettingsActivity.this, DeleteAccountActivity.class));
                        // Sets portrait again after the freeze made before the request.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case RestAPIService.STATUS_ERROR: {
                        progress.dismiss();

                        // The server error travels under "ff_extra_server_exception"; when it is
                        // absent only the dialog is closed.
                        ServerException se = (ServerException) resultData.getSerializable("ff_extra_server_exception");
                        if (se != null) {
                            DeveloperUtils.handleServerErrorByCode(SettingsActivity.this, se.getCode());
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    }
                }
            }
        });

        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request", new DeleteAccountConfirmationCodeRequest());
        // The orientation is frozen before the service starts; both the finished and error
        // branches set it back to portrait.
        Util.freezeScreenOrientation(this);
        startService(intent);
    }
}
