/*
 * Final sign-up step: the user picks a number from six slots and confirms name, email and phone,
 * then the registration is sent and the new session is set up locally. Slot 0 shows the user's
 * mobile number with an 881 prefix. Slots 1 to 5 are filled from a String[] delivered through
 * EventBus, which may have been posted before this screen existed. Submit validates the fields
 * into mPersonalData and sends a RegisterRequest through RestAPIService. A successful result
 * writes the profile to the content provider and stores the password, token and social flag. It
 * also adds an Android account, enables sync and opens the welcome screen, clearing the task.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.norviro.freefly881.lib.net.requests.auth.RegisterRequest;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.SyncUtil;
import com.norviro.freefly881.lib.utils.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class ChooseFfNumberActivity extends ActionBarActivity implements View.OnClickListener, RestAPIResultReceiver.Receiver {

    private EditText email;
    private EditText phone;
    private EditText fName;
    private EditText lName;

    /**
     * Parallel arrays of six slots: index 0 is the mobile-number slot and indexes 1 to 5 are the
     * generated numbers. The same index selects a slot's label and its check mark.
     */
    private TextView[] textViewsArray;
    private ImageView[] imageViewsArray;

    private PersonalData mPersonalData;

    private RestAPIResultReceiver mReceiver;
    /**
     * Index of the selected slot, or -1 when none is selected; getCheckedNumber relies on -1
     * meaning "nothing chosen".
     */
    private int lastCheckedIndex;
    private ProgressDialog progress;

    /**
     * Registration type from the previous screen; 3 means a social-network sign-up and changes how
     * submit sends the request.
     */
    private int regType;
    private int socialNetworkId;
    private String socialToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup_choose_ff_number);
        // Orientation is locked to portrait only where the resource flag says so, for example on
        // phone-sized configurations.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("ff_personal_data")) {
                mPersonalData = bundle.getParcelable("ff_personal_data");
                // regType is read only alongside the personal data, so without that key it stays
                // 0.
                regType = bundle.getInt("ff_register_type");
            }
        }
        // registration type 3 is the social network sign-up
        if (regType == 3 && bundle != null) {
            if (bundle.containsKey("ff_social_network_id")) {
                socialNetworkId = bundle.getInt("ff_social_network_id");
                socialToken = bundle.getString("ff_social_token");
            }
        }
        // initUi reads mPersonalData for slot 0, so the intent must have supplied it before this
        // point.
        initUi();
        fillDataFromPersonalData();
        lastCheckedIndex = -1;
        // Sticky registration delivers the most recently posted String[] at once, so numbers
        // generated before this activity was created still reach onEventMainThread.
        EventBus.getDefault().registerSticky(this);
    }


    private void initUi() {
        email = (EditText) findViewById(R.id.emailEt);
        phone = (EditText) findViewById(R.id.phoneEt);

        fName = (EditText) findViewById(R.id.fnameEt);
        lName = (EditText) findViewById(R.id.lnameEt);

        textViewsArray = new TextView[6];
        imageViewsArray = new ImageView[6];

        TextView numberTextView;
        ImageView checkImageView;

        // Slot 0 is bound to fixed view ids; slots 1 to 5 are looked up by generated names.
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                numberTextView = (TextView) findViewById(R.id.mobileNumberText);
                String phone = mPersonalData.getMobilePhone();
                if (phone != null && !phone.equals("")) {
                    // The number shown, and later submitted, is the phone with 881 prepended; for
                    // example, phone 5551234 gives 8815551234. Without a phone, the whole mobile
                    // row is hidden.
                    numberTextView.setText("881" + phone);
                } else {
                    findViewById(R.id.mobilePhoneLayout).setVisibility(View.GONE);
                }
                checkImageView = (ImageView) findViewById(R.id.phoneNumberCheckBox);
            } else {
                // Builds resource names such as generatedNumberText3 and resolves them at run
                // time, so the layout must define generatedNumberText1..5 and
                // generatedNumberCheckBox1..5.
                numberTextView = (TextView) findViewById(getResources().getIdentifier("generatedNumberText" + i, "id", getPackageName()));
                checkImageView = (ImageView) findViewById(getResources().getIdentifier("generatedNumberCheckBox" + i, "id", getPackageName()));
            }
            numberTextView.setOnClickListener(this);
            textViewsArray[i] = numberTextView;

            checkImageView.setOnClickListener(this);
            imageViewsArray[i] = checkImageView;
        }
    }

    private void fillDataFromPersonalData() {
        String pStr = mPersonalData.getLastName();
        if (!(pStr == null) && !TextUtils.isEmpty(pStr)) {
            lName.setText(pStr);
        }
        pStr = mPersonalData.getFirstName();
        if (!(pStr == null) && !TextUtils.isEmpty(pStr)) {
            fName.setText(pStr);
        }
        pStr = mPersonalData.getEmail();
        if (!(pStr == null) && !TextUtils.isEmpty(pStr)) {
            email.setText(pStr);
        }
        pStr = mPersonalData.getMobilePhone();
        if (!(pStr == null) && !TextUtils.isEmpty(pStr)) {
            phone.setText(pStr);
        }
    }

    /**
     * Checks phone, email, last name and first name in that order. Each valid field is written
     * into mPersonalData even when another fails. Every failure calls requestFocus, so focus ends
     * on the last failing field in this order.
     */
    private boolean inputAndCheckData() {
        boolean allInputsOk = true;

        String pStr = phone.getText().toString();
        int minLength = getResources().getInteger(R.integer.phone_number_min_length);

        // Phone checks run in order: blank, over 15 characters, under the resource minimum, then
        // digits only. For example, "555-1234567" passes the length checks at 11 characters but
        // fails the digit pattern.
        if (TextUtils.isEmpty(pStr)) {
            phone.setError(getResources().getString(R.string.error_phone_is_blank));
            phone.requestFocus();
            allInputsOk = false;
        } else if (pStr.length() > 15) {
            phone.setError(getResources().getString(R.string.error_phone_large_length));
            phone.requestFocus();
            allInputsOk = false;
        } else if (pStr.length() < minLength) {
            phone.setError(String.format(getResources().getString(R.string.error_phone_small_length), minLength));
            phone.requestFocus();
            allInputsOk = false;
        } else if (!Pattern.matches("[0-9]+", pStr) && !TextUtils.isEmpty(pStr)) {
            phone.setError(getResources().getString(R.string.error_phone_only_numbers));
            phone.requestFocus();
            allInputsOk = false;
        } else {
            mPersonalData.setMobilePhone(pStr);
            phone.setError(null);
        }

        pStr = email.getText().toString();
        if (TextUtils.isEmpty(pStr)) {
            email.setError(getResources().getString(R.string.error_email_is_blank));
            email.requestFocus();
            allInputsOk = false;
        } else if (pStr.length() > 256) {
            email.setError(getResources().getString(R.string.error_email_large_length));
            email.requestFocus();
            allInputsOk = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(pStr).matches()) {
            email.setError(getResources().getString(R.string.error_email_not_valid));
            email.requestFocus();
            allInputsOk = false;
        } else {
            mPersonalData.setEmail(pStr);
            email.setError(null);
        }

        pStr = lName.getText().toString();
        if (TextUtils.isEmpty(pStr)) {
            lName.setError(getResources().getString(R.string.error_lastname_is_blank));
            lName.requestFocus();
            allInputsOk = false;
        } else if (pStr.length() > 64) {
            lName.setError(getResources().getString(R.string.error_lastname_large_length));
            lName.requestFocus();
            allInputsOk = false;
        } else {
            mPersonalData.setLastName(pStr);
            lName.setError(null);
        }

        pStr = fName.getText().toString();
        if (TextUtils.isEmpty(pStr)) {
            fName.setError(getResources().getString(R.string.error_firstname_is_blank));
            fName.requestFocus();
            allInputsOk = false;
        } else if (pStr.length() > 64) {
            fName.setError(getResources().getString(R.string.error_firstname_large_length));
            fName.requestFocus();
            allInputsOk = false;
        } else {
            mPersonalData.setFirstName(pStr);
            fName.setError(null);
        }

        return allInputsOk;
    }

    private void submit() {
        if (inputAndCheckData()) {
            // The checked number is read back from the slot's TextView text, so choosing slot 0
            // submits the 881-prefixed mobile number.
            String ffNumber = getCheckedNumber();
            Log.d(ChooseFfNumberActivity.class.getSimpleName(), ffNumber);
            // An empty result means no slot was selected (lastCheckedIndex is -1), or the chosen
            // slot has no text yet.
            if (TextUtils.isEmpty(ffNumber)) {
                Toast.makeText(this, getResources().getString(R.string.error_checked_number), Toast.LENGTH_LONG).show();
            } else {
                mPersonalData.setNumber(ffNumber);
                mReceiver = new RestAPIResultReceiver(new Handler());
                mReceiver.setReceiver(this);
                // Orientation is frozen before the service starts; every result branch below
                // resets it to unspecified.
                Util.freezeScreenOrientation(this);
                Intent intent = new Intent(Intent.ACTION_SYNC, null, ChooseFfNumberActivity.this, RestAPIService.class);
                intent.putExtra("receiver", mReceiver);
                intent.putExtra("request", new RegisterRequest(mPersonalData, regType, Util.getDeviceId(this)));

                // Non-social sign-ups store the chosen password locally before sending. Social
                // sign-ups instead pass the network id and token as extras next to the same
                // request.
                if (regType != 3) {
                    Util.setPassword(ChooseFfNumberActivity.this, mPersonalData.getPassword());
                    startService(intent);
                } else {
                    intent.putExtra("ff_social_network_id", socialNetworkId);
                    intent.putExtra("ff_social_token", socialToken);
                    startService(intent);
                }
            }
        }
    }

    public void onEvent() {
    }

    public void onEventMainThread(String[] result) {
        DeveloperUtils.michaelLog("onEvent");
        showFfNumbers(result);
    }

    private void showFfNumbers(String[] result) {
        // A null or empty array leaves the progress bar showing. Otherwise the array must hold at
        // least five numbers, since entries 0 to 4 fill slots 1 to 5.
        if (result != null && result.length != 0) {
            findViewById(R.id.generatedNumberProgressBar).setVisibility(View.GONE);
            findViewById(R.id.generatedNumberLayout).setVisibility(View.VISIBLE);
            for (int i = 1; i < textViewsArray.length; i++) {
                textViewsArray[i].setText(result[i - 1]);
            }
        }
    }

    private void hideMobileSector() {
        findViewById(R.id.mobilePhoneLayout).setVisibility(View.GONE);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // request started
            case RestAPIService.STATUS_RUNNING:
                progress = ProgressDialog.show(this, "", "", true);
                break;
            // request finished
            case RestAPIService.STATUS_FINISHED:

                progress.dismiss();
                Log.d("SignUpTag", "onReceiveResult " + resultData);
                // The service's result Bundle carries the parsed login result under
                // "request_result"; its profile feeds the database, the application singleton and
                // the stored password.
                LoginResult.Result mResult = (LoginResult.Result) resultData.getSerializable("request_result");

                Profile p = new Profile(mResult.getProfile());
                setProfile2DB(p);
                FreeFlyApplication.getInstance().setProfile(p);
                // A password returned by the server replaces the one stored before sending; an
                // empty one keeps the earlier value.
                if(!TextUtils.isEmpty(mResult.getProfile().getPassword())) {
                    Util.setPassword(this, mResult.getProfile().getPassword());
                }
                boolean isSocial = false;
                // A user counts as social when the personal data names a social network, whatever
                // regType was.
                if (mPersonalData.getSocialNetwork() != null) {
                    isSocial = true;
                }
                Util.setSocialState(this, isSocial);
                String token = mResult.getAuthToken();

                Util.setAccountName(ChooseFfNumberActivity.this, mPersonalData.getEmail());

                final AccountManager am = AccountManager.get(ChooseFfNumberActivity.this);

                final Bundle result = new Bundle();

                final Account account = new FreeFlyAccount(mPersonalData.getEmail());
                // addAccountExplicitly returns false when the account already exists. In that case
                // the bundle gets an error message instead of the token, but the session token
                // below is still saved.
                if (am.addAccountExplicitly(account, mPersonalData.getPassword(), new Bundle())) {

                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    result.putString(AccountManager.KEY_AUTHTOKEN, token);
                    am.setAuthToken(account, account.type, token);
                } else {
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.account_already_exists));
                }
                Util.setSessionToken(ChooseFfNumberActivity.this, token);

                // Automatic sync is turned on for the app's authority under the new account, and a
                // contacts sync is started right away.
                ContentResolver.setSyncAutomatically(account, "com.norviro.freefly881", true);
                SyncUtil.startSyncContacts();

                Intent intent = new Intent(this, WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

                // A blank line is written on each side of the sign-up entry to set it apart in the
                // call-log file.
                FreeFlyApplication.getInstance().writeCallLogToFile("\n");
                FreeFlyApplication.getInstance().writeCallLogToFile("SignUped with number " + mPersonalData.getNumber());
                FreeFlyApplication.getInstance().writeCallLogToFile("\n");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            // request failed
            case RestAPIService.STATUS_ERROR:
                progress.dismiss();
                ServerException se = null;
                if ((se = (ServerException) resultData.getSerializable("ff_extra_server_exception")) != null) {
                    DeveloperUtils.handleServerErrorByCode(this, se.getCode());
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Writes the profile as a single insert into UserProvider; the public flags for mobile and
     * email are stored as 1 or 0.
     */
    private void setProfile2DB(Profile profile) {
        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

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
                        .withValue("state", profile.getState())
                        .withValue("company", profile.getCompany())
                        .build());


        // Failures are only printed, so sign-up continues even when the local profile row was not
        // written.
        try {
            getContentResolver().applyBatch("com.norviro.freefly881", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The submit action lives in the action bar menu, and the home arrow acts like Back.
        if (id == R.id.action_submit) {
            submit();
        } else if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signup_choose_ff_number, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        analysisPositionByView(view);
    }

    /**
     * A slot can be chosen by tapping either its number or its check mark, so both arrays are
     * searched. They have equal length, so textViewsArray.length bounds both loops.
     */
    private void analysisPositionByView(View view) {

        for (int i = 0; i < textViewsArray.length; i++) {
            if (textViewsArray[i] == view) {
                setCurrentCheckedPosition(i);
            }
        }

        for (int i = 0; i < textViewsArray.length; i++) {
            if (imageViewsArray[i] == view) {
                setCurrentCheckedPosition(i);
            }
        }
    }

    /**
     * Selecting the slot that is already selected does nothing; there is no deselect. For example,
     * going from -1 to 2 marks slot 2; then choosing 4 marks 4, unmarks 2 and stores 4.
     */
    private void setCurrentCheckedPosition(int currentCheckedPosition) {
        if (lastCheckedIndex != currentCheckedPosition) {
            setTextViewAndImageViewStatus(textViewsArray[currentCheckedPosition], imageViewsArray[currentCheckedPosition], true);
            if (lastCheckedIndex != -1) {
                setTextViewAndImageViewStatus(textViewsArray[lastCheckedIndex], imageViewsArray[lastCheckedIndex], false);
            }
            lastCheckedIndex = currentCheckedPosition;
        }
    }

    /**
     * A selected slot shows its check mark and a bold number; an unselected one hides the mark and
     * uses the default typeface.
     */
    private void setTextViewAndImageViewStatus(TextView textView, ImageView view, boolean status) {

        int visibilityStatus;
        Typeface typefaceStatus;
        if (status) {
            visibilityStatus = View.VISIBLE;
            typefaceStatus = Typeface.DEFAULT_BOLD;
        } else {
            visibilityStatus = View.GONE;
            typefaceStatus = Typeface.DEFAULT;
        }
        textView.setTypeface(typefaceStatus);
        view.setVisibility(visibilityStatus);
    }

    /**
     * Returns "" when nothing is selected, which submit turns into the "choose a number" toast.
     */
    private String getCheckedNumber() {
        return (lastCheckedIndex != -1) ? textViewsArray[lastCheckedIndex].getText().toString() : "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the sticky registration in onCreate so the bus no longer delivers events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Event carrying generated numbers; the constructor copies the array, so later changes to the
     * caller's array do not affect it, while getNumbers returns the stored copy itself.
     */
    public static class GeneratedNumbersEvent {

        private String[] numbers;

        public GeneratedNumbersEvent(String[] numbers) {
            this.numbers = Arrays.copyOf(numbers, numbers.length);
        }

        public String[] getNumbers() {
            return numbers;
        }
    }
}
