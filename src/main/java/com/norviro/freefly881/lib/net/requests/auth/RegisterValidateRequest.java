/*
 * Sends the same kind of SignupPersonalData body as the registration request, built from personal
 * data, an account type and a device id, but to auth/register_validate. It returns the reply's
 * result as a String. parseResponse reads a GsonResultString and runs the inherited
 * checkForExeptions before returning. The three fields are parceled after the base state in the
 * order personalData, udid, type.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.SignupPersonalData;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class RegisterValidateRequest extends BaseRequest<String> {
    private PersonalData personalData;
    private String udid;
    private int type;

    public RegisterValidateRequest(PersonalData pData, int type, String udid) {
        super("auth/register_validate");
        this.personalData = pData;
        this.type = type;
        this.udid = udid;
    }

    public RegisterValidateRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // The body is built exactly as in RegisterRequest; only the endpoint and the result type
        // differ.
        SignupPersonalData sData = new SignupPersonalData(personalData, type, udid);
        return getStringByJson(sData);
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
        // The canned reply has a null result, so parsing it returns a null String.
        return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"error\":null}";
    }

    public static final Parcelable.Creator<RegisterValidateRequest> CREATOR = new Parcelable.Creator<RegisterValidateRequest>() {
        public RegisterValidateRequest createFromParcel(Parcel in) {
            return new RegisterValidateRequest(in);
        }

        public RegisterValidateRequest[] newArray(int size) {
            return new RegisterValidateRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The write order here, personalData, udid, type, must match the read order in
        // readFromParcel.
        parcel.writeParcelable(personalData, i);
        parcel.writeString(udid);
        parcel.writeInt(type);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // PersonalData's class loader is needed to instantiate that class from the Parcel.
        personalData = parcel.readParcelable(PersonalData.class.getClassLoader());
        udid = parcel.readString();
        type = parcel.readInt();
    }
}
