/*
 * Asks auth/resend_confirm_social to resend the confirmation code for a social-network account,
 * identified by an int social type and a token. It returns the reply's result string after the
 * inherited error check. Both values go into a SocialNetwork body. In the Parcel the token comes
 * before the type.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.SocialNetwork;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class ResendCodeSocialRequest extends BaseRequest<String> {
    private String socialToken;
    private int socialType;

    public ResendCodeSocialRequest(int socialType, String socialToken) {
        super("auth/resend_confirm_social");
        this.socialToken = socialToken;
        this.socialType = socialType;
    }

    public ResendCodeSocialRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // SocialNetwork takes the type first and the token second, the same order as this class's
        // constructor.
        SocialNetwork s = new SocialNetwork(socialType, socialToken);
        return getStringByJson(s);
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

    public static final Parcelable.Creator<ResendCodeSocialRequest> CREATOR = new Parcelable.Creator<ResendCodeSocialRequest>() {
        public ResendCodeSocialRequest createFromParcel(Parcel in) {
            return new ResendCodeSocialRequest(in);
        }

        public ResendCodeSocialRequest[] newArray(int size) {
            return new ResendCodeSocialRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The token is written before the type, which is the reverse of the constructor's argument
        // order. readFromParcel must keep the same sequence.
        parcel.writeString(socialToken);
        parcel.writeInt(socialType);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        socialToken = parcel.readString();
        socialType = parcel.readInt();
    }
}
