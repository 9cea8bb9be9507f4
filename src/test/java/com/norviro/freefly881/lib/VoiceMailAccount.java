/*
 * Test helper that puts a user into the shared test server and into the app as a finished login
 * would, and posts a scheduled voice mail to that server over plain HTTP. signIn must run first,
 * because the token it returns is what schedule sends as the auth field. signIn runs the login
 * request in the calling thread rather than through the REST service. It then stores the token and
 * profile on the application and inserts the local user row.
 */
package com.norviro.freefly881.lib;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.norviro.freefly881.lib.data.gson.requests.FfGson;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.requests.auth.LoginRequest;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.utils.Util;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A signed-in user for the voice-mail tests, as login and sign-up leave the app. */
public final class VoiceMailAccount {
    private VoiceMailAccount() {
    }

    /** An account on the stand-in, logged in: session token, profile and the user row. Answers the token. */
    public static String signIn(String number, String email) throws Exception {
        String id = TestSupport.server().addUser(number, email, "secret123", "Vera", "Mail", "individual");
        LoginResult.Result login = (LoginResult.Result) new LoginRequest(email, "secret123", "device")
                .execute(null).getSerializable(BaseRequest.INTENT_RESULT);
        FreeFlyApplication app = FreeFlyApplication.getInstance();
        // The token and the profile both come from the one login answer, so they always describe
        // the same account.
        Util.setSessionToken(app, login.getAuthToken());
        app.setProfile(new Profile(login.getProfile()));
        ContentValues user = new ContentValues();
        user.put(UserProvider.Columns.SERVER_ID, id);
        user.put(UserProvider.Columns.NUMBER, number);
        // The row ties the server's user id to the number, which links the local user to the
        // account just added.
        app.getContentResolver().insert(UserProvider.URI, user);
        return login.getAuthToken();
    }

    /** A voice mail scheduled on the server as the record screen uploads it; answers its file name. */
    public static String schedule(String token, String target, long delivery) throws Exception {
        // The pattern ends in the numeric offset of the default zone, so the server receives an
        // instant rather than a local wall time; a delivery of 0 formats as the epoch in that
        // zone.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ").format(new Date(delivery));
        HttpPost post = new HttpPost(FreeFlyApplication.BASE_URL + "/voice_mail/add_scheduled");
        post.setEntity(MultipartEntityBuilder.create().addTextBody("auth", token)
                .addTextBody("input", new Gson().toJson(new FfGson("5", date, target)))
                .addBinaryBody("voicemail", new byte[44], ContentType.create("audio/wav"), "voicemail.wav").build());
        // Only the response body's result string is read; a body that is not JSON, or that lacks
        // that key, throws JSONException.
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getString("result");
    }
}
