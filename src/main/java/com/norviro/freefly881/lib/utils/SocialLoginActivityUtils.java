/*
 * Holds shared string keys and numeric codes for social login state, provider type and results.
 */
package com.norviro.freefly881.lib.utils;

public class SocialLoginActivityUtils {

    public static final String SOCIAL_STATE_INTENT_KEY = "social_state";
    public static final String SOCIAL_TYPE_INTENT_KEY = "social_type";
    public static final String SOCIAL_RESULT_INTENT_KEY = "social_result";
    /**
     * Result codes that tell whether a result carries an access token (1) or personal data (2).
     */
    public static final int SOCIAL_RESULT_KEY_TOKEN_INTENT_KEY = 1;
    public static final int SOCIAL_RESULT_PERSONALDATA_INTENT_KEY = 2;
    public static final String ACCESS_TOKEN_INTENT_KEY = "access_token";
    public static final String PERSONAL_DATA_INTENT_KEY = "personal_data";

    /**
     * Provider identifiers, distinct values 1 to 4.
     */
    public static final short LINKEDIN_STATE = 0x01;
    public static final short FACEBOOK_STATE = 0x02;
    public static final short GOOGLE_STATE = 0x03;
    public static final short TWITTER_STATE = 0x04;

}
