/*
 * Sends a request to auth/logout with no input object and returns the result field of the reply as
 * a String. Gson reads the reply into a GsonResultString. Unlike the other requests here,
 * parseResponse runs no error check and declares no ServerException. Instances can be rebuilt from
 * a Parcel through CREATOR.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.google.gson.Gson;

import java.io.Reader;

public class LogoutRequest extends BaseRequest<String> {

    public LogoutRequest() {
        super("auth/logout");
    }

    public LogoutRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // Null stands for no input object; logout sends no parameters.
        return null;
    }

    @Override
    protected String parseResponse(Reader response) {
        Gson gson = new Gson();
        // The whole reply is parsed in one pass, and only its result field is handed back to the
        // caller.
        GsonResultString result = gson.fromJson(response, GsonResultString.class);
        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // The reply is built by string concatenation, so it ends up as a single line with runs of
        // spaces between fields, which JSON permits.
        return "{" +
                "    \"errors\": null," +
                "    \"result\": {" +
                "        \"id\": \"6\"," +
                "        \"status\": \"1\"," +
                "        \"number\": \"24000000002\"," +
                "        \"firstName\": \"Pat\"," +
                "        \"lastName\": \"Roe\"," +
                "        \"mobilePhone\": \"0900000002\"," +
                "        \"makeMobilePhonePublic\": \"1\"," +
                "        \"email\": \"user2@mail.example\"," +
                "        \"makeEmailPublic\": \"1\"," +
                "        \"countryId\": \"216\"," +
                "        \"state\": \"\"," +
                "        \"city\": \"Kiev\"," +
                "        \"company\": \"Example Corp\"," +
                "        \"myLink\": \"google.com\"," +
                "        \"gender\": \"1\"," +
                "        \"aboutMe\": \"about me\"," +
                "        \"image\": null" +
                "    }" +
                "}";
    }

    public static final Parcelable.Creator<LogoutRequest> CREATOR = new Parcelable.Creator<LogoutRequest>() {
        public LogoutRequest createFromParcel(Parcel in) {
            return new LogoutRequest(in);
        }

        public LogoutRequest[] newArray(int size) {
            return new LogoutRequest[size];
        }
    };
}
