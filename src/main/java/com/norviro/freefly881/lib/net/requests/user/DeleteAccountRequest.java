/*
 * Builds the request that deletes the account through the "user/delete_account" path. The request
 * carries one code. getInputJsonString wraps that code in a DeleteAccountConfirmationCode and
 * serializes it through getStringByJson. parseResponse returns the string result of a
 * GsonResultString reply. The code is appended to the superclass Parcel data.
 */
package com.norviro.freefly881.lib.net.requests.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.DeleteAccountConfirmationCode;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class DeleteAccountRequest extends BaseRequest<String> {

    public final static Parcelable.Creator<DeleteAccountRequest> CREATOR = new Parcelable.Creator<DeleteAccountRequest>() {
        @Override
        public DeleteAccountRequest createFromParcel(Parcel in) {
            return new DeleteAccountRequest(in);
        }

        @Override
        public DeleteAccountRequest[] newArray(int size) {
            return new DeleteAccountRequest[size];
        }
    };

    private String code;

    /**
     * The code is stored as given; the constructor does no check for null or empty input.
     */
    public DeleteAccountRequest(String code) {
        super("user/delete_account");
        this.code = code;
    }

    /**
     * Assigns no field itself; code is set only when readFromParcel runs.
     */
    public DeleteAccountRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        DeleteAccountConfirmationCode obj = new DeleteAccountConfirmationCode(code);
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
        return "{\"result\":null," +
                "\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\"," +
                "\"error\":null}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The code is written after the superclass data, and readFromParcel reads it in that same
        // position.
        parcel.writeString(code);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // A null code comes back as null, because Parcel keeps null strings.
        code = parcel.readString();
    }
}
