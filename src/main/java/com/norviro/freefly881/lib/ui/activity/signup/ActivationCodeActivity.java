/*
 * Shows the screen where a new user enters the activation code from signup and submits it to the
 * server. onCreate reads the PersonalData and registration type from the intent, binds the views
 * and shows an informational dialog. Submitting starts RestAPIService with a
 * SignupActivateCodeRequest and a result receiver, so onReceiveResult gets a running status and
 * then a finished or error status on the UI thread. On success it stores the returned profile,
 * credentials, Android account and sync settings, then moves to the welcome screen or the
 * individual-profile screen depending on the registration type. ActivationCodeEvent objects posted
 * on EventBus fill the code field.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.account.FreeFlyAccount;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.auth.ResendCodeRequest;
import com.norviro.freefly881.lib.net.requests.auth.ResendCodeSocialRequest;
import com.norviro.freefly881.lib.net.requests.auth.SignupActivateCodeRequest;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.SyncUtil;
import com.norviro.freefly881.lib.utils.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ActivationCodeActivity extends BaseActivity implements RestAPIResultReceiver.Receiver, View.OnClickListener {

    private final static short CHANGE_EMAIL_KEY = 1;
    private final static short CHANGE_MOBILE_KEY = 2;

    /**
     * Defaults to 2 when the intent has no ff_register_type extra; resendCode treats 3 as social
     * registration, and onReceiveResult sends 1 to WelcomeActivity and every other value to
     * AdditionalIndividualActivity.
     */
    private int registrationType = 2;
    private TextView phoneNumberTV;
    private EditText activationCode;
    /**
     * Kept in a field so the neutral button's listener can dismiss the same dialog.
     */
    private AlertDialog emailSpamDialog;
    /**
     * Created on STATUS_RUNNING and dismissed on STATUS_FINISHED or STATUS_ERROR, so it depends on
     * the running status arriving first.
     */
    private ProgressDialog progress;

    private RestAPIResultReceiver mReceiver;
    /**
     * Taken from the ff_personal_data extra; its number, email, password and social network are
     * read by the UI and by the success path.
     */
    private PersonalData mPersonalData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_activation_code);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Registration failures are caught and printed so the screen still opens without event
        // delivery.
        try {
            EventBus.getDefault().registerSticky(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Bundle b = this.getIntent().getExtras();

        // With no extras at all, the views get no listeners and no dialog is shown.
        if (b != null) {
            if (b.containsKey("ff_personal_data")) {
                mPersonalData = b.getParcelable("ff_personal_data");
            }

            if (b.containsKey("ff_register_type")) {
                registrationType = b.getInt("ff_register_type");
            }

            // Must run after mPersonalData is read, because initUi shows its number.
            initUi();

            showEmailDialog();
        }
    }

    private void initUi() {
        this.findViewById(R.id.resendActivationBtn).setOnClickListener(this);

        activationCode = (EditText)findViewById(R.id.activationCodeEt);
        findViewById(R.id.sendActivationCode).setOnClickListener(this);

        phoneNumberTV = (TextView) findViewById(R.id.yourFFnumberTv);
        phoneNumberTV.setText(mPersonalData.getNumber());
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.sendActivationCode) {
            submit();
        } else if (viewId == R.id.resendActivationBtn) {
            resendCode();
        }
    }

    private void showEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        builder.setMessage(
                getString(R.string.activation_code_dialog_message))
                .setNeutralButton(getString(R.string.activation_code_dialog_dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Dismisses through the field rather than the dialog argument;
                                // both refer to the same dialog.
                                emailSpamDialog.dismiss();
                            }
                        });
        emailSpamDialog = builder.create();
        emailSpamDialog.show();

        // The message view exists only once the dialog is shown, so this lookup must follow
        // show().
        TextView messageView = (TextView)emailSpamDialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }

    /**
     * No receiver extra is attached, so this request produces no progress dialog or result
     * callback, and the toast appears whether or not the resend succeeds.
     */
    private void resendCode() {
        Intent msgIntent = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);

        // type 3 is the social network registration
        if (registrationType != 3) {
            // Non-social registrations resend by email; social ones send the network type and
            // access token instead.
            msgIntent.putExtra("request", new ResendCodeRequest(mPersonalData.getEmail()));
        } else {
            msgIntent.putExtra("request", new ResendCodeSocialRequest(mPersonalData.getSocialNetwork().getType(),
                    mPersonalData.getSocialNetwork().getAccess_token()));
        }

        Toast.makeText(this, getString(R.string.activation_code_resend_message), Toast.LENGTH_SHORT).show();

        startService(msgIntent);
    }

    private void submit() {
            // The code is sent exactly as typed, with no local validation; an empty field is sent
            // as an empty string.
            String activateCode = activationCode.getText().toString();

            // The Handler is created on the UI thread, so onReceiveResult runs there and may touch
            // views.
            mReceiver = new RestAPIResultReceiver(new Handler());

            mReceiver.setReceiver(this);

            Intent msgIntent = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);
            msgIntent.putExtra("receiver", mReceiver);
            msgIntent.putExtra("request", new SignupActivateCodeRequest(activateCode, Util.getDeviceId(this)));

            // Locks orientation so the activity is not recreated while the request runs; both the
            // finished and error branches set it back to unspecified.
            Util.freezeScreenOrientation(this);

            startService(msgIntent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // request started
            case RestAPIService.STATUS_RUNNING:
                progress = ProgressDialog.show(this, "", "", true);
                break;
            // request succeeded
            case RestAPIService.STATUS_FINISHED:
                progress.dismiss();
                // The service returns the parsed login result under request_result; it carries
                // both the profile and the auth token used below.
                LoginResult.Result result = (LoginResult.Result) resultData.getSerializable("request_result");
                Profile profile = new Profile(result.getProfile());

                setProfile2DB(profile);

                FreeFlyApplication.getInstance().setProfile(profile);

                // A password is stored locally only when the server returned a non-empty one.
                if(!TextUtils.isEmpty(result.getProfile().getPassword())) {
                    Util.setPassword(this, result.getProfile().getPassword());
                }

                // The social flag is true exactly when the personal data carries a social network
                // object.
                boolean isSocial = false;
                if(mPersonalData.getSocialNetwork() != null) {
                    isSocial = true;
                }

                Util.setSocialState(this, isSocial);

                String authToken = result.getAuthToken();
                Util.setAccountName(this, mPersonalData.getEmail());


                AccountManager mAccountManager = AccountManager.get(this);
                final Bundle data = new Bundle();
                final Account account = new FreeFlyAccount(mPersonalData.getEmail());
                // addAccountExplicitly returns false when the account cannot be added, for example
                // when one with this email already exists; the token is then not set on the
                // account, but it is still saved as the session token below.
                if (mAccountManager.addAccountExplicitly(account, mPersonalData.getPassword(), new Bundle())) {
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                    mAccountManager.setAuthToken(account, account.type, authToken);
                } else {
                    data.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.account_already_exists));
                }

                Util.setSessionToken(this, authToken);

                // Turns on automatic sync for the account on the app's provider authority before
                // the contact sync starts.
                ContentResolver.setSyncAutomatically(account, "com.norviro.freefly881", true);

                SyncUtil.startSyncContacts();


                Intent newIntent;
                // Type 1 goes straight to the welcome screen and clears the task, so back cannot
                // return to signup; other types continue to the individual profile form with the
                // same personal data.
                if(registrationType == 1) {
                    newIntent = new Intent(this, WelcomeActivity.class);

                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    newIntent = new Intent(this, AdditionalIndividualActivity.class);

                    newIntent.putExtra("ff_personal_data", mPersonalData);
                }
                startActivity(newIntent);
                finish();

                FreeFlyApplication.getInstance().writeCallLogToFile("\n");
                FreeFlyApplication.getInstance().writeCallLogToFile("SignUped with number " + mPersonalData.getNumber());
                FreeFlyApplication.getInstance().writeCallLogToFile("\n");

                // Unlocks the orientation frozen in submit.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            // server error
            case RestAPIService.STATUS_ERROR:
                progress.dismiss();

                // When no ServerException is attached, the only effects are dismissing the dialog
                // and unlocking orientation.
                ServerException se = (ServerException) resultData.getSerializable("ff_extra_server_exception");

                if (se != null) {
                    DeveloperUtils.handleServerErrorByCode(this, se.getCode());
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }

    }

    /**
     * Inserts the owner profile as one row into UserProvider through a single-operation batch,
     * with the two public flags stored as 1 or 0; batch failures are only printed, and the success
     * path continues regardless.
     */
    private void setProfile2DB(Profile ownerProfile) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        batch.add(ContentProviderOperation.newInsert(UserProvider.URI)
                .withValue("serverId", ownerProfile.getId())
                .withValue("firstName", ownerProfile.getFirstName())
                .withValue("lastName", ownerProfile.getLastName())
                .withValue("sign", ownerProfile.getSign())
                .withValue("city", ownerProfile.getCity())
                .withValue("myLink", ownerProfile.getMyLink())
                .withValue("website", ownerProfile.getWebsite())
                .withValue("occupation", ownerProfile.getOccupation())
                .withValue("keywords", ownerProfile.getKeywords())
                .withValue("country_id", ownerProfile.getCountryId())
                .withValue("aboutMe", ownerProfile.getAboutMe())
                .withValue("image", ownerProfile.getImage())
                .withValue("mobile", ownerProfile.getMobilePhone())
                .withValue("mobile_state", ownerProfile.isMakeMobilePhonePublic() ? 1 : 0)
                .withValue("number", ownerProfile.getNumber())
                .withValue("email", ownerProfile.getEmail())
                .withValue("email_state", ownerProfile.isMakeEmailPublic() ? 1 : 0)
                .withValue("state", ownerProfile.getState())
                .withValue("company", ownerProfile.getCompany())
                .build());

        try {
            getContentResolver().applyBatch("com.norviro.freefly881",
                    batch);
        } catch (        RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public void onEvent() {

    }

    /**
     * Puts the code carried by the event into the input field, which the user still has to submit.
     */
    public void onEvent(ActivationCodeEvent event) {
        activationCode.setText(event.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters so the bus no longer holds a reference to this finished activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Starts the main activity through its custom action before this screen finishes.
        Intent intent = new Intent("com.norviro.freefly881.mainactivity.start");

        startActivity(intent);

        super.onBackPressed();
    }

    /**
     * Plain holder for a code posted on EventBus; toString returns the stored string unchanged,
     * including null.
     */
    public static class ActivationCodeEvent {

        private String activationCode;

        public ActivationCodeEvent(String s) {
            activationCode = s;
        }

        public String toString() {
            return activationCode;
        }
    }

}
