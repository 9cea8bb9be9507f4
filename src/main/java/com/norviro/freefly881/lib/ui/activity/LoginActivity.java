/*
 * Collects credentials or a social token, sends a single request through RestAPIService with a
 * result receiver, and reacts to its running, finished and error callbacks. password and
 * socialNetwork are set just before each request and read back in onReceiveResult, so the
 * finishing step knows which kind of login ran. On success onLoggedIn writes the profile row in
 * one batch and stores credentials and token. It then registers the account with AccountManager,
 * turns on automatic sync and replaces the task with the main screen. An unactivated account goes
 * to the activation screen, and other errors are shown by code.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.account.FreeFlyAccount;
import com.norviro.freefly881.lib.data.gson.requests.SocialNetwork;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.auth.LoginRequest;
import com.norviro.freefly881.lib.net.requests.auth.SocialNetworkAuthenticateRequest;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.ui.activity.signup.ActivationCodeActivity;
import com.norviro.freefly881.lib.ui.activity.signup.SignUpTypeActivity;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.SocialLoginActivityUtils;
import com.norviro.freefly881.lib.utils.SyncUtil;
import com.norviro.freefly881.lib.utils.Util;

import java.util.ArrayList;

/**
 * Login with a FreeFly number or e-mail and a password, or with a social network's token. On
 * success the profile, token and account are stored as after sign-up, and the main screen opens;
 * an account not activated yet (code 15) goes to the activation screen. Links lead to password
 * recovery and to sign-up.
 */
public class LoginActivity extends ActionBarActivity implements RestAPIResultReceiver.Receiver, View.OnClickListener {
    private EditText loginNameEt;
    private EditText passwordEt;
    private ProgressDialog progress;
    private RestAPIResultReceiver mReceiver;
    /**
     * Kept from sending until the result arrives. It is null after a social sign-in unless the
     * server returns a password.
     */
    private String password;
    /**
     * The network of a social sign-in, null for a password login.
     */
    private SocialNetwork socialNetwork;
    /**
     * Matched in onActivityResult to recognise the social login activity's answer.
     */
    private static final int SOCIAL_LOGIN_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The same portrait rule as BaseActivity, repeated because this screen extends
        // ActionBarActivity directly.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        loginNameEt = (EditText) findViewById(R.id.loginNameEt);
        passwordEt = (EditText) findViewById(R.id.passwordEt);
        findViewById(R.id.loginButton).setOnClickListener(this);
        findViewById(R.id.forgotPasswordTv).setOnClickListener(this);
        findViewById(R.id.signUpTv).setOnClickListener(this);
        findViewById(R.id.socialLoginButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.loginButton) {
            login();
        } else if (viewId == R.id.forgotPasswordTv) {
            startActivity(new Intent(this, RestorePasswordActivity.class));
        } else if (viewId == R.id.signUpTv) {
            startActivity(new Intent(this, SignUpTypeActivity.class));
        } else if (viewId == R.id.socialLoginButton) {
            chooseSocialNetwork();
        }
    }

    private void login() {
        // The login name is trimmed but the password is not, so spaces in the password are sent as
        // typed.
        String loginName = loginNameEt.getText().toString().trim();
        password = passwordEt.getText().toString();
        // The login name is checked first and each check returns early, so at most one field shows
        // an error and no request is sent.
        if (TextUtils.isEmpty(loginName)) {
            loginNameEt.setError(getString(R.string.error_is_blank));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordEt.setError(getString(R.string.error_is_blank));
            return;
        }

        // Clearing this marks a password login, so isSocial is false and the activation screen
        // gets no network.
        socialNetwork = null;
        sendRequest(new LoginRequest(loginName, password, Util.getDeviceId(this)));
    }

    /**
     * The networks in the order of the sign-up dialog; the social login activity answers with the
     * chosen network's access token.
     */
    private void chooseSocialNetwork() {
        // states and items are both indexed by the dialog's which, so the two arrays must keep the
        // same order and length.
        final short[] states = {SocialLoginActivityUtils.FACEBOOK_STATE, SocialLoginActivityUtils.TWITTER_STATE,
                SocialLoginActivityUtils.GOOGLE_STATE, SocialLoginActivityUtils.LINKEDIN_STATE};
        String[] items = {getString(R.string.facebook), getString(R.string.twitter),
                getString(R.string.googlePlus), getString(R.string.linkedin)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.login_with));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An implicit action resolved by intent filter; the extras ask the social activity
                // to return an access token for the chosen state.
                Intent intent = new Intent("com.norviro.freefly881.socialloginactivity.start");
                intent.putExtra(SocialLoginActivityUtils.SOCIAL_RESULT_INTENT_KEY,
                        SocialLoginActivityUtils.SOCIAL_RESULT_KEY_TOKEN_INTENT_KEY);
                intent.putExtra(SocialLoginActivityUtils.SOCIAL_STATE_INTENT_KEY, states[which]);
                startActivityForResult(intent, SOCIAL_LOGIN_REQUEST);
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == SOCIAL_LOGIN_REQUEST) {
            // data is read without a null check, so a RESULT_OK answer must carry an intent. A
            // missing type extra becomes 0.
            socialNetwork = new SocialNetwork(data.getIntExtra(SocialLoginActivityUtils.SOCIAL_TYPE_INTENT_KEY, 0),
                    data.getStringExtra(SocialLoginActivityUtils.ACCESS_TOKEN_INTENT_KEY));
            // Cleared so a password left over from a failed password login is not stored with the
            // social account.
            password = null;
            sendRequest(new SocialNetworkAuthenticateRequest(socialNetwork, Util.getDeviceId(this)));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void sendRequest(BaseRequest request) {
        // A new receiver is built for each request. Its Handler is created here on the main
        // thread, so callbacks run on the UI thread.
        mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request", request);
        // Orientation stays fixed while the request runs. The error path releases it, and the
        // success path finishes the activity.
        Util.freezeScreenOrientation(this);
        startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // request started
            case RestAPIService.STATUS_RUNNING:
                // The finished and error cases dismiss this dialog, so they rely on STATUS_RUNNING
                // arriving first.
                progress = ProgressDialog.show(this, "", "", true);
                break;
            // request finished
            case RestAPIService.STATUS_FINISHED:
                progress.dismiss();
                // isSocial is derived from whether socialNetwork was set for this request.
                onLoggedIn((LoginResult.Result) resultData.getSerializable("request_result"), password, socialNetwork != null);
                break;
            // request failed
            case RestAPIService.STATUS_ERROR:
                progress.dismiss();
                ServerException se = (ServerException) resultData.getSerializable("ff_extra_server_exception");
                // The unactivated case is checked before the general error codes. A null exception
                // shows nothing, but the orientation is still released.
                if (se instanceof LoginRequest.NotActivateException) {
                    startActivation((LoginRequest.NotActivateException) se);
                } else if (se != null) {
                    DeveloperUtils.handleServerErrorByCode(this, se.getCode());
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Code 15: the account waits for its activation code. The activation screen gets what the
     * server tells of the account and, after a social sign-in, the network to resend the code by.
     */
    private void startActivation(LoginRequest.NotActivateException e) {
        PersonalData personalData = new PersonalData();
        personalData.setEmail(e.getEmail());
        personalData.setMobilePhone(e.getMobilePhone());
        personalData.setNumber(e.getNumber());
        // null for a password login, so the activation screen resends by e-mail or phone only.
        personalData.setSocialNetwork(socialNetwork);

        Intent intent = new Intent(this, ActivationCodeActivity.class);
        intent.putExtra("ff_personal_data", personalData);
        intent.putExtra("ff_register_type", e.getType());
        startActivity(intent);
    }

    /**
     * The steps sign-up takes once the server returns a session: profile row and application
     * profile, password, account with its token, session token and contacts sync.
     */
    private void onLoggedIn(LoginResult.Result result, String password, boolean isSocial) {
        Profile profile = new Profile(result.getProfile());
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Sent as a batch so the provider applies it inside its transaction. Booleans are stored
        // as 1 or 0.
        ops.add(ContentProviderOperation.newInsert(UserProvider.URI)
                .withValue("serverId", profile.getId())
                .withValue("firstName", profile.getFirstName())
                .withValue("lastName", profile.getLastName())
                .withValue("sign", profile.getSign())
                .withValue("city", profile.getCity())
                .withValue("myLink", profile.getMyLink())
                .withValue("website", profile.getWebsite())
                .withValue("occupation", profile.getOccupation())
                .withValue("keywords", profile.getKeywords())
                .withValue("country_id", profile.getCountryId())
                .withValue("aboutMe", profile.getAboutMe())
                .withValue("image", profile.getImage())
                .withValue("mobile", profile.getMobilePhone())
                .withValue("mobile_state", profile.isMakeMobilePhonePublic() ? 1 : 0)
                .withValue("number", profile.getNumber())
                .withValue("email", profile.getEmail())
                .withValue("email_state", profile.isMakeEmailPublic() ? 1 : 0)
                .withValue("hide_state", profile.isHideInSearch() ? 1 : 0)
                .withValue("state", profile.getState())
                .withValue("company", profile.getCompany())
                .build());
        try {
            // A failure is only printed. The login goes on with the profile held in memory.
            getContentResolver().applyBatch("com.norviro.freefly881", ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FreeFlyApplication.getInstance().setProfile(profile);

        // A password sent by the server replaces the typed one, or the null left by a social
        // login.
        if (!TextUtils.isEmpty(result.getProfile().getPassword())) {
            password = result.getProfile().getPassword();
        }
        Util.setPassword(this, password);
        Util.setSocialState(this, isSocial);
        Util.setAccountName(this, profile.getEmail());

        String token = result.getAuthToken();
        FreeFlyAccount account = new FreeFlyAccount(profile.getEmail());
        AccountManager am = AccountManager.get(this);
        // addAccountExplicitly returns false when the account already exists, so the token is set
        // on the account only when it is new. The session token below is stored either way.
        if (am.addAccountExplicitly(account, password, new Bundle())) {
            am.setAuthToken(account, account.type, token);
        }
        FreeFlyApplication.sAccount = account;
        Util.setSessionToken(this, token);

        // Automatic sync is enabled for the authority before the contacts sync is requested.
        ContentResolver.setSyncAutomatically(account, "com.norviro.freefly881", true);
        SyncUtil.startSyncContacts();

        Intent intent = new Intent("com.norviro.freefly881.mainactivity.start");
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the main screen does not
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
