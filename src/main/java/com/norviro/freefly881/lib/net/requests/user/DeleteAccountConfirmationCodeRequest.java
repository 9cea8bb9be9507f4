/*
 * Sends a request to the "user/send_remove_code" path with no input object. parseResponse returns
 * the string result of a GsonResultString reply. The request has no fields, so only superclass
 * state is parcelled.
 */
package com.norviro.freefly881.lib.net.requests.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class DeleteAccountConfirmationCodeRequest extends BaseRequest<String> {

    public final static Parcelable.Creator<DeleteAccountConfirmationCodeRequest> CREATOR = new Parcelable.Creator<DeleteAccountConfirmationCodeRequest>() {
        @Override
        public DeleteAccountConfirmationCodeRequest createFromParcel(Parcel in) {
            return new DeleteAccountConfirmationCodeRequest(in);
        }

        @Override
        public DeleteAccountConfirmationCodeRequest[] newArray(int size) {
            return new DeleteAccountConfirmationCodeRequest[size];
        }
    };

    /**
     * The request takes no arguments; the path is its only data.
     */
    public DeleteAccountConfirmationCodeRequest() {
        super("user/send_remove_code");
    }

    public DeleteAccountConfirmationCodeRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // Returns null because this request builds no input object.
        return null;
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
        // Parsed as a GsonResultString, this text yields a null result, so parseResponse returns
        // null.
        return "{\"result\":null," +
                "\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\"," +
                "\"error\":null}";
    }

}
