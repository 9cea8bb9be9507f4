/*
 * Asks the "auth/get_android_latest_version" path for a version string. No input object is built,
 * and parseResponse returns the string result of a GsonResultString reply. There are no fields, so
 * only superclass state is parcelled.
 */
package com.norviro.freefly881.lib.net.requests.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class GetBuildVersionRequest extends BaseRequest {

    public final static Parcelable.Creator<GetBuildVersionRequest> CREATOR = new Parcelable.Creator<GetBuildVersionRequest>() {
        @Override
        public GetBuildVersionRequest createFromParcel(Parcel in) {
            return new GetBuildVersionRequest(in);
        }

        @Override
        public GetBuildVersionRequest[] newArray(int size) {
            return new GetBuildVersionRequest[size];
        }
    };

    public GetBuildVersionRequest() {
        super("auth/get_android_latest_version");
    }

    public GetBuildVersionRequest(Parcel parcel) {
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

        // Runs before getResult, so when it throws ServerException no version string is returned.
        checkForExeptions(result);

        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // Parsed as a GsonResultString, this text makes parseResponse return the string "1.0".
        return "{\"result\":\"1.0\"," +
                "\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\"," +
                "\"error\":null}";
    }

}
