/*
 * Registers an account at auth/register from a PersonalData, an account type and a device id, and
 * returns the LoginResult.Result from the reply. getInputJsonString combines the three values into
 * one SignupPersonalData for JSON. parseResponse reads a LoginResult and calls the inherited
 * checkForExeptions. This class is not a LoginRequest, so LoginRequest's overload that raises
 * NotActivateException is not used here. The fields are parceled after the base state in the order
 * personalData, udid, type.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.SignupPersonalData;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class RegisterRequest extends BaseRequest<LoginResult.Result> {
    private PersonalData personalData;
    private String udid;
    private int type;

    public RegisterRequest(PersonalData pData, int type, String udid) {
        super("auth/register");
        this.personalData = pData;
        this.type = type;
        this.udid = udid;
    }

    public RegisterRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        SignupPersonalData sData = new SignupPersonalData(personalData, type, udid);
        return getStringByJson(sData);
    }

    @Override
    protected LoginResult.Result parseResponse(Reader response) throws ServerException {
        Gson gson = new Gson();
        LoginResult result = gson.fromJson(response, LoginResult.class);
        // The inherited check runs before the result is read, so a reported error stops the method
        // before anything is returned.
        checkForExeptions(result);
        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // The canned reply has a null result, so a successful parse of it returns null.
        return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"error\":null}";
    }

    public static final Parcelable.Creator<RegisterRequest> CREATOR = new Parcelable.Creator<RegisterRequest>() {
        public RegisterRequest createFromParcel(Parcel in) {
            return new RegisterRequest(in);
        }

        public RegisterRequest[] newArray(int size) {
            return new RegisterRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // personalData is written as a nested Parcelable, then udid, then type. readFromParcel
        // reads them back in exactly this order.
        parcel.writeParcelable(personalData, i);
        parcel.writeString(udid);
        parcel.writeInt(type);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // PersonalData's class loader lets the Parcel instantiate that class when reading it back.
        personalData = parcel.readParcelable(PersonalData.class.getClassLoader());
        udid = parcel.readString();
        type = parcel.readInt();
    }
}
