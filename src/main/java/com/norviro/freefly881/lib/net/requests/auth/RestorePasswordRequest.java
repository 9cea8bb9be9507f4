/*
 * Starts password recovery at auth/password_recovery_start for a single login string, sent inside
 * a RestorePasswordLogin body. It returns the reply's result string after the inherited error
 * check. The login is the only field parceled after the base state.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.RestorePasswordLogin;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class RestorePasswordRequest extends BaseRequest<String> {
    private String login;

    public RestorePasswordRequest(String login) {
        super("auth/password_recovery_start");
        this.login = login;
    }

    public RestorePasswordRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // The login is the only value this request sends, and it is wrapped in
        // RestorePasswordLogin.
        RestorePasswordLogin l = new RestorePasswordLogin(login);
        return getStringByJson(l);
    }

    @Override
    protected String parseResponse(Reader response) throws ServerException {
        Gson gson = new Gson();
        GsonResultString result = gson.fromJson(response, GsonResultString.class);
        // The error check runs before the result is read, so a reported error stops the method
        // before anything is returned.
        checkForExeptions(result);
        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // The canned reply has a null result, so parsing it returns null.
        return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"error\":null}";
    }

    public static final Parcelable.Creator<RestorePasswordRequest> CREATOR = new Parcelable.Creator<RestorePasswordRequest>() {
        public RestorePasswordRequest createFromParcel(Parcel in) {
            return new RestorePasswordRequest(in);
        }

        public RestorePasswordRequest[] newArray(int size) {
            return new RestorePasswordRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // login follows the base class's state, and readFromParcel reads it back at the same
        // position.
        parcel.writeString(login);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        login = parcel.readString();
    }
}
