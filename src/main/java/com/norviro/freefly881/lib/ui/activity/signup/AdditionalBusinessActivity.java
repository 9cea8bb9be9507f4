/*
 * Shows the business signup form, which is prefilled from PersonalData and registers the account
 * when submitted. onCreate reads PersonalData from the intent, binds the fields, attaches the
 * submit listener and copies non-empty values into the fields. On submit, inputAndCheckData checks
 * every field, writes each valid value back into that same PersonalData and reports whether all
 * passed; only then does sendRegisterValidateRequest start RestAPIService with a RegisterRequest
 * and a result receiver. onReceiveResult then shows a progress dialog, and on success stores the
 * profile, credentials, account and sync settings before opening the welcome screen in a cleared
 * task.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AdditionalBusinessActivity extends ActionBarActivity implements View.OnClickListener, RestAPIResultReceiver.Receiver {
    /**
     * Records the orientation that was requested just before sendRegisterValidateRequest freezes
     * it.
     */
    private int defScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Shown on STATUS_RUNNING and dismissed on STATUS_FINISHED or STATUS_ERROR, so both later
     * branches rely on the running status arriving first.
     */
    private ProgressDialog progress;
    private EditText businessName;
    private EditText email;
    private EditText phone;
    private EditText fName;
    private EditText lName;
    private EditText myLink;
    private EditText website;
    private EditText occupation;
    private EditText keywords;
    private EditText aboutMe;
    private Button submitButton;

    /**
     * Must come from the ff_personal_data extra; the prefill, validation and result code
     * dereference it without a null check, and validation writes the accepted input into it.
     */
    private PersonalData pData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_business);

        Bundle b = this.getIntent().getExtras();

        if (b != null && b.containsKey("ff_personal_data")) {
            pData = b.getParcelable("ff_personal_data");
        }

        // Views must be bound before listeners are attached and before the prefill writes into
        // them.
        initUi();

        initListeners();

        fillDataFromPersonalData();
    }

    private void initUi() {
        businessName = (EditText) findViewById(R.id.etBusinessName);
        email = (EditText) findViewById(R.id.emailEt);
        phone = (EditText) findViewById(R.id.phoneEt);
        fName = (EditText) findViewById(R.id.fnameEt);
        lName = (EditText) findViewById(R.id.lnameEt);
        myLink = (EditText) findViewById(R.id.myLinkEt);
        website = (EditText) findViewById(R.id.webSiteEt);
        occupation = (EditText) findViewById(R.id.occupationEt);
        keywords = (EditText) findViewById(R.id.keywordsEt);
        aboutMe = (EditText) findViewById(R.id.aboutMeEt);

        submitButton = (Button) findViewById(R.id.submitButton);
    }

    private void initListeners() {
        submitButton.setOnClickListener(this);
    }

    /**
     * Copies only non-empty values, so fields with no stored data keep whatever the layout shows
     * by default.
     */
    private void fillDataFromPersonalData() {
        String company = pData.getCompany();
        if (company != null && !TextUtils.isEmpty(company)) {
            businessName.setText(company);
        }

        String eMail = pData.getEmail();
        if (eMail != null && !TextUtils.isEmpty(eMail)) {
            email.setText(eMail);
        }

        String mobilePhone = pData.getMobilePhone();
        if (mobilePhone != null && !TextUtils.isEmpty(mobilePhone)) {
            phone.setText(mobilePhone);
        }

        String myLink = pData.getMyLink();
        if (myLink != null && !TextUtils.isEmpty(myLink)) {
            this.myLink.setText(myLink);
        }

        String myWebsite = pData.getWebsite();
        if (!TextUtils.isEmpty(myWebsite)) {
            website.setText(myWebsite);
        }

        String occupation = pData.getOccupation();
        if (!TextUtils.isEmpty(occupation)) {
            this.occupation.setText(occupation);
        }

        String keywords = pData.getKeywords();
        if (!TextUtils.isEmpty(keywords)) {
            this.keywords.setText(keywords);
        }

        String aboutMe = pData.getAboutMe();
        if (aboutMe != null && !TextUtils.isEmpty(aboutMe)) {
            this.aboutMe.setText(aboutMe);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.submitButton) {
            submit();
        }
    }

    /**
     * No request is sent when any field fails validation; the errors stay shown on the fields.
     */
    private void submit() {
        if (inputAndCheckData()) {

            sendRegisterValidateRequest();
        }
    }

    /**
     * Checks all ten fields even after one fails, so every error is shown at once; each failing
     * field requests focus, so focus ends on the last failing field in the order company, phone,
     * email, last name, first name, about me, occupation, keywords, link, website. Valid values
     * are written into pData even when other fields fail.
     */
    private boolean inputAndCheckData() {
        boolean isError = false;

        String companyStr = businessName.getText().toString();

        // Company name is required and may have at most 64 characters.
        if (TextUtils.isEmpty(companyStr)) {
            businessName.setError(getResources().getString(R.string.error_bysiness_name_is_blank));
            businessName.requestFocus();
            isError = true;
        } else if (companyStr.length() > 64) {
            businessName.setError(getResources().getString(R.string.error_company_large_length));
            businessName.requestFocus();
            isError = true;
        } else {
            pData.setCompany(companyStr);
            businessName.setError(null);
        }

        String phoneStr = phone.getText().toString();

        // The lower bound comes from a resource and the upper bound is fixed at 15. If the
        // resource is 6, then 12345 fails as too short, 12345a fails as not numeric and 123456 is
        // accepted.
        int minPhoneLength = getResources().getInteger(R.integer.phone_number_min_length);

        if (TextUtils.isEmpty(phoneStr)) {
            phone.setError(getResources().getString(R.string.error_phone_is_blank));
            phone.requestFocus();
            isError = true;
        } else if (phoneStr.length() > 15) {
            phone.setError(getResources().getString(R.string.error_phone_large_length));
            phone.requestFocus();
            isError = true;
        } else if (phoneStr.length() < minPhoneLength) {
            phone.setError(String.format(getResources().getString(R.string.error_phone_small_length), minPhoneLength));
            phone.requestFocus();
            isError = true;
        } else if (!Pattern.matches("[0-9]+", phoneStr) && !TextUtils.isEmpty(phoneStr)) {
            phone.setError(getResources().getString(R.string.error_phone_only_numbers));
            phone.requestFocus();
            isError = true;
        } else {
            pData.setMobilePhone(phoneStr);
            phone.setError(null);
        }

        String emailStr = email.getText().toString();

        // Email is required, at most 256 characters, and must match Android's
        // Patterns.EMAIL_ADDRESS.
        if (TextUtils.isEmpty(emailStr)) {
            email.setError(getResources().getString(R.string.error_email_is_blank));
            email.requestFocus();
            isError = true;
        } else if (emailStr.length() > 256) {
            email.setError(getResources().getString(R.string.error_email_large_length));
            email.requestFocus();
            isError = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
            email.setError(getResources().getString(R.string.error_email_not_valid));
            email.requestFocus();
            isError = true;
        } else {
            pData.setEmail(emailStr);
            email.setError(null);
        }

        String lNameStr = lName.getText().toString();

        // Last and first names are both required, with at most 64 characters each.
        if (TextUtils.isEmpty(lNameStr)) {
            lName.setError(getResources().getString(R.string.error_lastname_is_blank));
            lName.requestFocus();
            isError = true;
        } else if (lNameStr.length() > 64) {
            lName.setError(getResources().getString(R.string.error_lastname_large_length));
            lName.requestFocus();
            isError = true;
        } else {
            pData.setLastName(lNameStr);
            lName.setError(null);
        }

        String fNameStr = fName.getText().toString();

        if (TextUtils.isEmpty(fNameStr)) {
            fName.setError(getResources().getString(R.string.error_firstname_is_blank));
            fName.requestFocus();
            isError = true;
        } else if (fNameStr.length() > 64) {
            fName.setError(getResources().getString(R.string.error_firstname_large_length));
            fName.requestFocus();
            isError = true;
        } else {
            pData.setFirstName(fNameStr);
            fName.setError(null);
        }

        String aboutMeStr = aboutMe.getText().toString();

        // About me, occupation and keywords are optional with a 100-character limit; an empty
        // field passes and stores an empty string in pData, replacing any prefilled value.
        if (aboutMeStr.length() > 100) {
            aboutMe.setError(getResources().getString(R.string.error_about_me_large_length));
            aboutMe.requestFocus();
            isError = true;
        } else {
            pData.setAboutMe(aboutMeStr);
            aboutMe.setError(null);
        }

        String occupationStr = occupation.getText().toString();

        if (occupationStr.length() > 100) {
            occupation.setError(getResources().getString(R.string.error_occupation_large_length));
            occupation.requestFocus();
            isError = true;
        } else {
            pData.setOccupation(occupationStr);
            occupation.setError(null);
        }

        String keywordsStr = keywords.getText().toString();

        if (keywordsStr.length() > 100) {
            keywords.setError(getResources().getString(R.string.error_keywords_large_length));
            keywords.requestFocus();
            isError = true;
        } else {
            pData.setKeywords(keywordsStr);
            keywords.setError(null);
        }

        String myLinkStr = myLink.getText().toString();

        // Link and website are optional with a 256-character limit; the content is not checked as
        // a URL.
        if (myLinkStr.length() > 256) {
            myLink.setError(getResources().getString(R.string.error_link_large_length));
            myLink.requestFocus();
            isError = true;
        } else {
            pData.setMyLink(myLinkStr);
            myLink.setError(null);
        }

        String websiteStr = website.getText().toString();

        if (websiteStr.length() > 256) {
            website.setError(getResources().getString(R.string.error_website_large_length));
            website.requestFocus();
            isError = true;
        } else {
            pData.setWebsite(websiteStr);
            website.setError(null);
        }

        // Returns true only when no check above set isError.
        return !isError;
    }

    private void sendRegisterValidateRequest() {
        // The Handler is created on the UI thread, so status callbacks arrive there and can touch
        // views.
        RestAPIResultReceiver mReceiver = new RestAPIResultReceiver(new Handler());

        mReceiver.setReceiver(this);

        Intent msgIntent = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);
        msgIntent.putExtra("receiver", mReceiver);
        // type 1 is the business registration
        msgIntent.putExtra("request", new RegisterRequest(pData, 1, Util.getDeviceId(this)));

        // Saved before Util.freezeScreenOrientation changes the requested orientation.
        defScreenOrientation = this.getRequestedOrientation();

        // Freezing prevents a rotation from recreating the activity while the request runs.
        Util.freezeScreenOrientation(this);

        startService(msgIntent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // request started
            case RestAPIService.STATUS_RUNNING:
                // Indeterminate dialog with empty title and message that stays up until a finished
                // or error status.
                progress = ProgressDialog.show(this, "", "", true);

                break;
            // request succeeded
            case RestAPIService.STATUS_FINISHED:
                progress.dismiss();

                // The service puts the parsed login result under request_result; it supplies the
                // profile and the auth token used below.
                LoginResult.Result result = (LoginResult.Result) resultData.getSerializable("request_result");

                Profile profile = new Profile(result.getProfile());

                // The profile is written to the local provider before it is set on the application
                // object.
                setProfile2DB(profile);

                FreeFlyApplication.getInstance().setProfile(profile);

                // A password is stored locally only when the server returned a non-empty one.
                if(!TextUtils.isEmpty(result.getProfile().getPassword())) {
                    Util.setPassword(this, result.getProfile().getPassword());
                }

                // The social flag is true exactly when pData carries a social network object.
                boolean isSocial = false;
                if(pData.getSocialNetwork() != null) {
                    isSocial = true;
                }

                Util.setSocialState(this, isSocial);

                String authToken = result.getAuthToken();
                // The account name, the Android account and the sync setup all use the email
                // entered on this form.
                Util.setAccountName(this, pData.getEmail());


                AccountManager mAccountManager = AccountManager.get(this);
                final Bundle data = new Bundle();
                final Account account = new FreeFlyAccount(pData.getEmail());
                // addAccountExplicitly returns false when the account cannot be added, for example
                // when one with this email already exists; the token is then not set on the
                // account, but it is still saved as the session token below.
                if (mAccountManager.addAccountExplicitly(account, pData.getPassword(), new Bundle())) {
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                    mAccountManager.setAuthToken(account, account.type, authToken);
                } else {
                    data.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.account_already_exists));
                }

                Util.setSessionToken(this, authToken);

                // Enables automatic sync on the app's provider authority for this account before
                // the contact sync starts.
                ContentResolver.setSyncAutomatically(account, "com.norviro.freefly881", true);

                SyncUtil.startSyncContacts();


                // Registration ends here, so the welcome screen opens in a new cleared task and
                // back cannot return to the form.
                Intent newIntent = new Intent(this, WelcomeActivity.class);

                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                this.startActivity(newIntent);
                finish();

                // Writes a blank line, the signup number from pData and another blank line to the
                // call log file after the next screen has been started.
                FreeFlyApplication.getInstance().writeCallLogToFile("\n");
                FreeFlyApplication.getInstance().writeCallLogToFile("SignUped with number " + pData.getNumber());
                FreeFlyApplication.getInstance().writeCallLogToFile("\n");

                // Unlocks the orientation that was frozen before the request.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            // server error
            case RestAPIService.STATUS_ERROR:
                progress.dismiss();

                // When no ServerException is attached, the only effects are dismissing the dialog
                // and unlocking orientation; the form keeps its input so the user can retry.
                ServerException se = (ServerException) resultData.getSerializable("ff_extra_server_exception");

                if (se != null) {
                    DeveloperUtils.handleServerErrorByCode(this, se.getCode());
                }

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Inserts the owner profile as one row into UserProvider through a single-operation batch,
     * with the two public flags stored as 1 or 0; failures are only printed, so the success path
     * continues regardless.
     */
    private void setProfile2DB(Profile ownerProfile) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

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
            getContentResolver().applyBatch("com.norviro.freefly881", batch);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
