/*
 * Asks auth/resend_confirm to send the confirmation code again for a login name, and returns the
 * reply's result string after the inherited error check. The body reuses the Login type, with only
 * the login name filled in. The login name is the only field parceled after the base state.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.Login;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class ResendCodeRequest extends BaseRequest<String> {
    private String loginName;

    public ResendCodeRequest(String login) {
        super("auth/resend_confirm");
        loginName = login;
    }

    public ResendCodeRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // Login is reused with empty strings for the password and the udid, so only the login name
        // carries a value.
        Login login = new Login(loginName, "", "");
        return getStringByJson(login);
    }

    @Override
    protected String parseResponse(Reader response) throws ServerException {
        Gson gson = new Gson();
        GsonResultString result = gson.fromJson(response, GsonResultString.class);
        // The error check comes before the result is read, so a reported error stops the method
        // before anything is returned.
        checkForExeptions(result);
        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // The canned reply has a null result, so the mock path returns null.
        return "{\"result\":null,\"errors\":null}";
    }

    public static final Parcelable.Creator<ResendCodeRequest> CREATOR = new Parcelable.Creator<ResendCodeRequest>() {
        public ResendCodeRequest createFromParcel(Parcel in) {
            return new ResendCodeRequest(in);
        }

        public ResendCodeRequest[] newArray(int size) {
            return new ResendCodeRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // loginName is the only field of this class in the Parcel, and it follows the base class's
        // state.
        parcel.writeString(loginName);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        loginName = parcel.readString();
    }
}
