package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.SignupActivationCode;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

/**
 * Sends code and udid as SignupActivationCode to auth/activate. It returns the same
 * LoginResult.Result type as LoginRequest, so both flows end with the same kind of value.
 */
public class SignupActivateCodeRequest extends BaseRequest<LoginResult.Result> {
    private String code, udid;

    public SignupActivateCodeRequest(String code, String udid) {
        super("auth/activate");
        this.code = code;
        this.udid = udid;
    }

    public SignupActivateCodeRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        SignupActivationCode a = new SignupActivationCode(code, udid);
        return getStringByJson(a);
    }

    @Override
    protected LoginResult.Result parseResponse(Reader response) throws ServerException {
        Gson gson = new Gson();
        LoginResult result = gson.fromJson(response, LoginResult.class);
        // Errors are thrown before the result is returned, so callers never get the result of an
        // error response.
        checkForExeptions(result);
        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"error\":null}";
    }

    public static final Parcelable.Creator<SignupActivateCodeRequest> CREATOR = new Parcelable.Creator<SignupActivateCodeRequest>() {
        public SignupActivateCodeRequest createFromParcel(Parcel in) {
            return new SignupActivateCodeRequest(in);
        }

        public SignupActivateCodeRequest[] newArray(int size) {
            return new SignupActivateCodeRequest[size];
        }
    };

    /**
     * Order is code then udid, both strings. Swapping the order on either side would silently
     * exchange the two values, with no error.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(code);
        parcel.writeString(udid);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        code = parcel.readString();
        udid = parcel.readString();
    }
}
