/*
 * Asks the server endpoint auth/generate_numbers for a list of candidate numbers and returns them
 * as a String array. No input object is sent, because getInputJsonString yields null. The reply is
 * read by Gson into a NumbersResult and checked for errors. The whole parsed object is then
 * logged, and only the numbers array inside its result is returned. Instances can be rebuilt from
 * a Parcel through CREATOR.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.norviro.freefly881.lib.data.gson.results.NumbersResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class GetNumbersRequest extends BaseRequest<String[]> {

    public GetNumbersRequest() {
        super("auth/generate_numbers");
    }

    public GetNumbersRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // Null stands for no input object; this request takes no parameters at all.
        return null;
    }

    @Override
    protected String[] parseResponse(Reader response) throws ServerException {
        // Errors in the reply are raised first. The whole parsed result is logged before the
        // numbers are taken from it.
        Gson gson = new Gson();
        NumbersResult result = gson.fromJson(response, NumbersResult.class);
        checkForExeptions(result);
        Log.d(GetNumbersRequest.class.getSimpleName(), result.toString());
        return result.getResult().getNumbers();
    }

    @Override
    protected String getMockJsonText() {
        // A canned reply with the same result.numbers layout that parseResponse reads, so parsing
        // it yields a five-element array.
        return "{\"result\":{\"numbers\":[\"882 4746338384\",\"882 4746338385\",\"882 4746338386\",\"882 4746338387\",\"882 4746338388\"]},\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"error\":null}";
    }

    public static final Parcelable.Creator<GetNumbersRequest> CREATOR = new Parcelable.Creator<GetNumbersRequest>() {
        public GetNumbersRequest createFromParcel(Parcel in) {
            return new GetNumbersRequest(in);
        }
 
        public GetNumbersRequest[] newArray(int size) {
            return new GetNumbersRequest[size];
        }
    };
}
