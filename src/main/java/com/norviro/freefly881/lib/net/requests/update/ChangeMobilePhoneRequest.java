/*
 * Builds the request that changes a user's mobile phone number through the
 * "user/change_mobile_phone" path. The constructor stores the login and the number.
 * getInputJsonString wraps them in a MobilePhone object and serializes it with getStringByJson.
 * parseResponse returns the string result of a GsonResultString reply. The same two fields are
 * appended to the superclass Parcel data and read back in that order.
 */
package com.norviro.freefly881.lib.net.requests.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.MobilePhone;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class ChangeMobilePhoneRequest extends BaseRequest<String> {

    public final static Parcelable.Creator<ChangeMobilePhoneRequest> CREATOR = new Parcelable.Creator<ChangeMobilePhoneRequest>() {
        @Override
        public ChangeMobilePhoneRequest createFromParcel(Parcel in) {
            return new ChangeMobilePhoneRequest(in);
        }

        @Override
        public ChangeMobilePhoneRequest[] newArray(int size) {
            return new ChangeMobilePhoneRequest[size];
        }
    };

    private String loginName;

    private String mobilePhone;

    /**
     * The parameter named login is stored as loginName, and that value leads both the MobilePhone
     * object and the Parcel.
     */
    public ChangeMobilePhoneRequest(String login, String mobilePhone) {
        super("user/change_mobile_phone");
        this.loginName = login;
        this.mobilePhone = mobilePhone;
    }

    public ChangeMobilePhoneRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // MobilePhone takes loginName first and the number second; swapping them would send the
        // number where the login is expected.
        MobilePhone obj = new MobilePhone(loginName, mobilePhone);
        return getStringByJson(obj);
    }

    @Override
    protected String parseResponse(Reader response) throws ServerException {

        Gson gson = new Gson();
        GsonResultString result = gson.fromJson(response, GsonResultString.class);

        // This is the only call here that can raise ServerException, and it runs before getResult,
        // so no value is returned once it throws.
        checkForExeptions(result);

        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // Parsed as a GsonResultString, this text yields a null result, so parseResponse returns
        // null.
        return "{\"result\":null,\"errors\":null}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The write order is loginName then mobilePhone, after the superclass data, and
        // readFromParcel must use this same order.
        parcel.writeString(loginName);
        parcel.writeString(mobilePhone);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        loginName = parcel.readString();
        mobilePhone = parcel.readString();
    }
}
