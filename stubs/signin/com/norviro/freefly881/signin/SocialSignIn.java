// Stand-in for the sign-in SDKs of Facebook, Twitter, Google+ and LinkedIn, which are not rebuilt
// here. Signing in to a network just hands out an access token for the person signed in on the
// device: the same person on the same network always gets the same token, and the REST stand-in
// knows its social accounts by that token.
package com.norviro.freefly881.signin;

public final class SocialSignIn {
    private static String person = "device-owner";

    private SocialSignIn() {
    }

    /** The person signed in to the networks on this device (a test plays a user with it). */
    public static void setPerson(String name) {
        person = name;
    }

    /** The access token the network (a SocialNetworkType value) hands out to the app. */
    public static String accessToken(int network) {
        // Built locally, no sign-in; real networks issue tokens from their servers after sign-in.
        return "token-" + network + "-" + person;
    }
}
