/*
 * Helper activity with no layout: it turns the caller's social_state into a SocialNetworkType,
 * gets a token for that type and returns at once. The shape of the result depends on
 * social_result.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norviro.freefly881.lib.data.gson.requests.SocialNetwork;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.utils.SocialLoginActivityUtils;
import com.norviro.freefly881.lib.utils.types.SocialNetworkType;
import com.norviro.freefly881.signin.SocialSignIn;

/**
 * Signs in to a social network (action com.norviro.freefly881.socialloginactivity.start). The
 * short extra social_state names the network, social_result what comes back: the access token and
 * the network's SocialNetworkType (1), or PersonalData carrying the SocialNetwork (2). The token
 * comes from the sign-in stand-in.
 */
public class SocialLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing social_state reads as 0, which maps to type 0, and the token call receives
        // that 0 as well.
        int type = getSocialNetworkType(getIntent().getShortExtra(SocialLoginActivityUtils.SOCIAL_STATE_INTENT_KEY, (short) 0));
        String token = SocialSignIn.accessToken(type);

        Intent data = new Intent();
        // Any social_result other than the personal-data value, including a missing one (0), gets
        // the token-and-type reply.
        if (getIntent().getIntExtra(SocialLoginActivityUtils.SOCIAL_RESULT_INTENT_KEY, 0)
                == SocialLoginActivityUtils.SOCIAL_RESULT_PERSONALDATA_INTENT_KEY) {
            PersonalData personalData = new PersonalData();
            personalData.setSocialNetwork(new SocialNetwork(type, token));
            data.putExtra(SocialLoginActivityUtils.PERSONAL_DATA_INTENT_KEY, personalData);
        } else {
            data.putExtra(SocialLoginActivityUtils.ACCESS_TOKEN_INTENT_KEY, token);
            data.putExtra(SocialLoginActivityUtils.SOCIAL_TYPE_INTENT_KEY, type);
        }
        // The result is always RESULT_OK, since no path cancels, and finishing inside onCreate
        // means no screen is shown.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * social_state numbers the networks LinkedIn 1, Facebook 2, Google 3, Twitter 4; the server
     * knows them by SocialNetworkType.
     */
    private static int getSocialNetworkType(short state) {
        // For example, FACEBOOK_STATE gives SocialNetworkType.FACEBOOK; any value outside the four
        // states falls through to 0.
        if (state == SocialLoginActivityUtils.FACEBOOK_STATE) {
            return SocialNetworkType.FACEBOOK;
        } else if (state == SocialLoginActivityUtils.GOOGLE_STATE) {
            return SocialNetworkType.GOOGLE;
        } else if (state == SocialLoginActivityUtils.LINKEDIN_STATE) {
            return SocialNetworkType.LINKEDIN;
        } else if (state == SocialLoginActivityUtils.TWITTER_STATE) {
            return SocialNetworkType.TWITTER;
        }
        return 0;
    }
}
