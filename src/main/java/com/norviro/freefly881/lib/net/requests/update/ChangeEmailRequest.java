/*
 * Builds the request that changes a user's email through the "user/change_email" path. The login
 * and the new email are stored, wrapped in an Email object by getInputJsonString, and serialized
 * through getStringByJson. parseResponse returns the string result of a GsonResultString reply.
 * Both fields are parcelled after the superclass data.
 */
package com.norviro.freefly881.lib.net.requests.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.Email;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class ChangeEmailRequest extends BaseRequest<String> {

    public final static Parcelable.Creator<ChangeEmailRequest> CREATOR = new Parcelable.Creator<ChangeEmailRequest>() {
        @Override
        public ChangeEmailRequest createFromParcel(Parcel in) {
            return new ChangeEmailRequest(in);
        }

        @Override
        public ChangeEmailRequest[] newArray(int size) {
            return new ChangeEmailRequest[size];
        }
    };

    private String email;

    private String loginName;

    /**
     * The parameter named login is stored as loginName, which goes first into both the Email
     * object and the Parcel.
     */
    public ChangeEmailRequest(String login, String email) {
        super("user/change_email");
        this.loginName = login;
        this.email = email;
    }

    public ChangeEmailRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // Email takes loginName first and email second; swapping them would send the address in
        // place of the login.
        Email obj = new Email(loginName, email);
        return getStringByJson(obj);
    }

    @Override
    protected String parseResponse(Reader response) throws ServerException {

        Gson gson = new Gson();
        GsonResultString result = gson.fromJson(response, GsonResultString.class);

        // This is the only call here that can raise ServerException, and it runs before getResult.
        checkForExeptions(result);

        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        return "{\"result\":null,\"errors\":null}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // loginName is written before email even though the fields are declared the other way;
        // only this order has to match readFromParcel.
        parcel.writeString(loginName);
        parcel.writeString(email);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // Reads loginName then email, mirroring writeToParcel after the superclass data has been
        // consumed.
        loginName = parcel.readString();
        email = parcel.readString();
    }
}
