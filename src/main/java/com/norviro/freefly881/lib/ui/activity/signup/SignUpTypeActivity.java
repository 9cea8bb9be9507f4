/*
 * Lets the user pick a business or an individual signup and opens PersonalDataActivity with an
 * integer "ff_register_type" extra: 1 for business, 2 for email, 3 for social. For an individual
 * signup, the boolean resource is_social_login_need decides whether a chooser dialog appears or
 * email signup starts directly. Social choices launch an activity found by an action string with
 * request code 1, and onActivityResult forwards the PersonalData it returns. The email and social
 * paths also start a GetNumbersRequest through RestAPIService, but the business path does not.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.requests.auth.GetNumbersRequest;
import com.norviro.freefly881.lib.ui.activity.BaseActivity;
import com.norviro.freefly881.lib.ui.activity.LoginActivity;
import com.norviro.freefly881.lib.utils.SocialLoginActivityUtils;

public class SignUpTypeActivity extends BaseActivity implements View.OnClickListener {

    private Button businessBtn;
    private Button individualBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_type);

        initUi();
        initListeners();
    }

    private void initUi() {
        businessBtn = (Button) findViewById(R.id.businessBtn);
        individualBtn = (Button) findViewById(R.id.individualBtn);
    }

    private void initListeners() {
        businessBtn.setOnClickListener(this);
        individualBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.businessBtn) {
            startBusinessRegistarion();
        } else if (id == R.id.individualBtn) {
            startIndividualRegistarion();
        }
    }

    private void startBusinessRegistarion() {
        Intent intent = new Intent(this, PersonalDataActivity.class);

        // Type 1 marks a business signup, and unlike the other two paths no GetNumbersRequest is
        // started here.
        intent.putExtra("ff_register_type", 1);
        startActivity(intent);
    }

    private void startIndividualRegistarion() {
        boolean isLoginNeed = getResources().getBoolean(R.bool.is_social_login_need);

        if (isLoginNeed) {
            createLoginDialog();
        } else {
            // startService returns without waiting, so the numbers request runs while
            // PersonalDataActivity opens.
            startGetNumbersRequest();
            startSignInWithEmail();
        }
    }

    /**
     * The order of items fixes the indexes that signInWith receives: 0 email, 1 Facebook, 2
     * Twitter, 3 Google+, 4 LinkedIn.
     */
    private Dialog createLoginDialog() {
        final String[] items = {
                getString(R.string.email),
                getString(R.string.facebook),
                getString(R.string.twitter),
                getString(R.string.googlePlus),
                getString(R.string.linkedin)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sign_up_with));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signInWith(which);
            }
        });

        return builder.show();
    }

    /**
     * Index 0 takes the same path as the direct email signup; an index outside 1 to 4 builds the
     * intent but launches nothing.
     */
    private void signInWith(int which) {
        if (which == 0) {
            startGetNumbersRequest();
            startSignInWithEmail();
        } else {
            // Implicit intent resolved by whichever activity declares this action.
            final Intent intent = new Intent("com.norviro.freefly881.socialloginactivity.start");
            // startSignInWithSocial puts the same key again with the personal-data value, which
            // replaces this one, so the launched activity sees only the personal-data value.
            intent.putExtra(SocialLoginActivityUtils.SOCIAL_RESULT_INTENT_KEY,
                    SocialLoginActivityUtils.SOCIAL_RESULT_KEY_TOKEN_INTENT_KEY);

            // Dialog item index -> social network key expected by the social login activity
            if (which == 1) {
                startSignInWithSocial(intent, SocialLoginActivityUtils.FACEBOOK_STATE);
            } else if (which == 2) {
                startSignInWithSocial(intent, SocialLoginActivityUtils.TWITTER_STATE);
            } else if (which == 3) {
                startSignInWithSocial(intent, SocialLoginActivityUtils.GOOGLE_STATE);
            } else if (which == 4) {
                startSignInWithSocial(intent, SocialLoginActivityUtils.LINKEDIN_STATE);
            }
        }
    }

    private void startSignInWithEmail() {
        Intent intent = new Intent(this, PersonalDataActivity.class);

        intent.putExtra("ff_register_type", 2);
        startActivity(intent);
    }

    private void startSignInWithSocial(Intent intent, short state) {
        intent.putExtra(SocialLoginActivityUtils.SOCIAL_RESULT_INTENT_KEY,
                SocialLoginActivityUtils.SOCIAL_RESULT_PERSONALDATA_INTENT_KEY);
        // Stored as a short, so it is read back from the extras as a short.
        intent.putExtra("social_state", state);

        // Request code 1 is the only code onActivityResult handles itself.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks must pass: a cancelled social login (RESULT_CANCELED with code 1) or any
        // other request code goes to the superclass.
        if (resultCode == RESULT_OK && requestCode == 1) {

            Log.w(LoginActivity.class.getSimpleName(), "resultOk");
            final PersonalData personalData = data.getParcelableExtra("personal_data");

            socialSignup(personalData);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void socialSignup(PersonalData personalData) {
        Log.e("socialSignup", "token received");
        startGetNumbersRequest();

        Intent intentActivity = new Intent(this, PersonalDataActivity.class);

        // Type 3 marks a social signup, and the PersonalData from the social activity goes along
        // for prefilling.
        intentActivity.putExtra("ff_register_type", 3);
        intentActivity.putExtra("ff_social_personal_data", personalData);
        startActivity(intentActivity);
    }

    private void startGetNumbersRequest() {
        // ACTION_SYNC with a null data URI, aimed explicitly at RestAPIService, which receives the
        // request object under the "request" extra.
        Intent intentService = new Intent(Intent.ACTION_SYNC, null, this, RestAPIService.class);
        intentService.putExtra("request", new GetNumbersRequest());
        startService(intentService);
    }
}
