/*
 * Lets the user add optional profile details (link, website, occupation, business name, keywords
 * and about-me) to the PersonalData passed in by the previous sign-up screen. On submit, the
 * edited fields are length-checked and copied into that same object, which is then sent as an
 * UpdateProfileRequest through RestAPIService. The service reports back through onReceiveResult
 * via a RestAPIResultReceiver. Screen orientation stays frozen from the moment the request is sent
 * until it finishes or fails. Both a successful update and the close button lead to the welcome
 * screen.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.net.requests.user.UpdateProfileRequest;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

public class AdditionalIndividualActivity extends ActionBarActivity implements View.OnClickListener, RestAPIResultReceiver.Receiver {

    /**
     * Shared state: filled from the intent, overwritten field by field by inputData, then wrapped
     * as-is in the update request.
     */
    private PersonalData pData;
    private EditText myLink;
    private EditText website;
    private EditText occupation;
    private EditText businessName;
    private EditText keywords;
    private EditText aboutMe;
    private Button submitButton;
    private Button closeButton;
    /**
     * Records the orientation requested just before the request is sent; -1 until the first send.
     */
    private int defScreenOrientation = -1;
    /**
     * Created when the service reports STATUS_RUNNING and dismissed on STATUS_FINISHED or
     * STATUS_ERROR.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_individual);
        // Views, listeners and prefill are all set up only when the intent carries extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("ff_personal_data")) {
                pData = bundle.getParcelable("ff_personal_data");
            }
            initUi();
            initListeners();
            fillDataFromPersonalData();
        }

    }

    private void initUi() {
        myLink = ((EditText) findViewById(R.id.myLinkEt));
        website = ((EditText) findViewById(R.id.webSiteEt));
        occupation = ((EditText) findViewById(R.id.occupationEt));
        businessName = ((EditText) findViewById(R.id.etBusinessName));
        keywords = ((EditText) findViewById(R.id.keywordsEt));
        aboutMe = ((EditText) findViewById(R.id.aboutMeEt));
        submitButton = (Button) findViewById(R.id.submitButton);
        closeButton = (Button) findViewById(R.id.closeButton);
    }
    private void initListeners() {
        submitButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

    }
    /**
     * A null or empty value leaves the field as the layout defines it, so blank data never
     * overwrites a hint.
     */
    private void fillDataFromPersonalData() {
        String pStr = pData.getMyLink();
        if(!(pStr == null) && !TextUtils.isEmpty(pStr)) {
            myLink.setText(pStr);
        }
        pStr = pData.getWebsite();
        if(!TextUtils.isEmpty(pStr)) {
            website.setText(pStr);
        }
        pStr = pData.getOccupation();
        if(!TextUtils.isEmpty(pStr)) {
            occupation.setText(pStr);
        }
        pStr = pData.getCompany();
        if(!TextUtils.isEmpty(pStr)) {
            businessName.setText(pStr);
        }
        pStr = pData.getKeywords();
        if(!TextUtils.isEmpty(pStr)) {
            keywords.setText(pStr);
        }
        pStr = pData.getAboutMe();
        if(!(pStr == null) && !TextUtils.isEmpty(pStr)) {
            aboutMe.setText(pStr);
        }

    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so dispatch is by view id.
        int id = v.getId();
        if (id == R.id.submitButton) {
            sendUpdateValidateRequest();
        } else if (id == R.id.closeButton) {
            startWelcomeScreen();
        }
    }

    private void sendUpdateValidateRequest()
    {
        // inputData must run first because the request is built from pData, and inputData is what
        // copies the edited fields into it. Nothing is sent while a field is over its limit.
        if (inputData()) {
            sendRequest();
        }
    }

    private void sendRequest() {

        // The Handler is created on the UI thread, because this runs from onClick, so the
        // service's results are posted back to that thread.
        RestAPIResultReceiver mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request", new UpdateProfileRequest(pData));

        // Orientation is frozen so that a rotation cannot recreate the activity while the request
        // runs; the receiver reports to this instance.
        defScreenOrientation = getRequestedOrientation();
        Util.freezeScreenOrientation(this);
        // The service later calls onReceiveResult, first with STATUS_RUNNING and then with
        // STATUS_FINISHED or STATUS_ERROR.
        startService(intent);

    }
    /**
     * Limits are 100 characters for about-me, keywords, occupation and business name, and 256 for
     * link and website. A field over its limit keeps its previous pData value and gets an error,
     * and false is returned. Each failure calls requestFocus, so focus ends on the last failing
     * field in this order.
     */
    private boolean inputData() {
        boolean isValid = true;
        String pStr = aboutMe.getText().toString();
        if (pStr.length() > 100) {
            aboutMe.setError(getResources().getString(R.string.error_about_me_large_length));
            aboutMe.requestFocus();
            isValid = false;
        } else {
            pData.setAboutMe(pStr);
            aboutMe.setError(null);
        }
        pStr = keywords.getText().toString();
        if (pStr.length() > 100) {
            keywords.setError(getResources().getString(R.string.error_keywords_large_length));
            keywords.requestFocus();
            isValid = false;
        } else {
            pData.setKeywords(pStr);
            keywords.setError(null);
        }
        pStr = occupation.getText().toString();
        if (pStr.length() > 100) {
            occupation.setError(getResources().getString(R.string.error_occupation_large_length));
            occupation.requestFocus();
            isValid = false;
        } else {
            pData.setOccupation(pStr);
            occupation.setError(null);
        }
        pStr = businessName.getText().toString();
        if (pStr.length() > 100) {
            businessName.setError(getResources().getString(R.string.error_business_large_length));
            businessName.requestFocus();
            isValid = false;
        } else {
            pData.setCompany(pStr);
            businessName.setError(null);
        }
        pStr = myLink.getText().toString();
        if (pStr.length() > 256) {
            myLink.setError(getResources().getString(R.string.error_link_large_length));
            myLink.requestFocus();
            isValid = false;
        } else {
            pData.setMyLink(pStr);
            myLink.setError(null);
        }
        pStr = website.getText().toString();
        if (pStr.length() > 256) {
            website.setError(getResources().getString(R.string.error_website_large_length));
            website.requestFocus();
            isValid = false;
        } else {
            pData.setWebsite(pStr);
            website.setError(null);
        }
        return isValid;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // request started
            case RestAPIService.STATUS_RUNNING:
                // Shows an indeterminate, blank dialog that stays up until the request ends.
                progress = ProgressDialog.show(this, "", "", true);

                break;
            // request finished
            case RestAPIService.STATUS_FINISHED:

                progress.dismiss();
                // The welcome screen is started before finish, so the task is never left empty.
                startWelcomeScreen();
                finish();
                // Releases the frozen orientation so the device may rotate freely again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            // request failed
            case RestAPIService.STATUS_ERROR:
                progress.dismiss();
                ServerException se = null;
                // Only a server error carrying an exception gets code-specific handling; otherwise
                // the dialog is just dismissed and the user stays on the form.
                if ((se = (ServerException) resultData.getSerializable("ff_extra_server_exception")) !=  null) {
                    DeveloperUtils.handleServerErrorByCode(this, se.getCode());
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    private void startWelcomeScreen() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK wipes the current task, so Back cannot return to this or
        // earlier sign-up screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_additional_individual, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
