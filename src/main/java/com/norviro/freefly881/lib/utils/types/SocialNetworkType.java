/*
 * Integer codes for four social networks, numbered 1 to 4 as implicitly public static final
 * constants.
 */
package com.norviro.freefly881.lib.utils.types;

public interface SocialNetworkType {
    int FACEBOOK = 1;
    int GOOGLE = 2;
    int LINKEDIN = 3;
    int TWITTER = 4;
}
