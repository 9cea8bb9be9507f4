/*
 * Fetches the user's profile from the "user/profile" path with no input object. Unlike the
 * string-result requests, parseResponse maps the reply onto ProfileResult. It then wraps that
 * result's content in a Profile model, which it returns. There are no fields, so only superclass
 * state is parcelled.
 */
package com.norviro.freefly881.lib.net.requests.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.ProfileResult;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class GetProfileRequest extends BaseRequest<Profile> {

    public final static Parcelable.Creator<GetProfileRequest> CREATOR = new Parcelable.Creator<GetProfileRequest>() {
        @Override
        public GetProfileRequest createFromParcel(Parcel in) {
            return new GetProfileRequest(in);
        }

        @Override
        public GetProfileRequest[] newArray(int size) {
            return new GetProfileRequest[size];
        }
    };

    public GetProfileRequest() {
        super("user/profile");
    }

    public GetProfileRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // Returns null because this request builds no input object.
        return null;
    }

    @Override
    protected Profile parseResponse(Reader response) throws ServerException {

        Gson gson = new Gson();
        ProfileResult result = gson.fromJson(response, ProfileResult.class);

        // This is the only call here that can raise ServerException, and it comes before the
        // Profile is built, so a thrown error creates no Profile.
        checkForExeptions(result);

        // Whatever the result holds, including null, is handed straight to the Profile
        // constructor.
        return new Profile(result.getResult());
    }

    @Override
    protected String getMockJsonText() {
        // Every value in this sample is a JSON string, numeric ones such as id, status and
        // countryId included. The state field is an empty string and image is null, so the parsing
        // must accept those shapes.
        return "{    " +
                "\"errors\": null,    " +
                "\"result\": {        \"id\": \"6\",        " +
                "\"status\": \"1\",        " +
                "\"number\": \"20000000010\",        " +
                "\"firstName\": \"John\",        " +
                "\"lastName\": \"Sample\",        " +
                "\"mobilePhone\": \"0000000000\",        " +
                "\"makeMobilePhonePublic\": \"1\",        " +
                "\"email\": \"john.sample@mail.example\",        " +
                "\"makeEmailPublic\": \"1\",        " +
                "\"countryId\": \"216\",        " +
                "\"state\": \"\",        " +
                "\"city\": \"Kiev\",        " +
                "\"company\": \"Acme\",        " +
                "\"myLink\": \"google.com\",        " +
                "\"aboutMe\": \"about me\",        " +
                "\"image\": null    " +
                "}" +
                "}";
    }

}
