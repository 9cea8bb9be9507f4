/*
 * Fetches the server's country list and turns it into Country models. The request is built from
 * its endpoint path alone and sends no body. The reply is parsed with Gson into CountiesResult,
 * checked for reported errors, and then mapped entry by entry.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.CountiesResult;
import com.norviro.freefly881.lib.data.model.Country;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Calls "auth/countries" with no input fields. It needs no session, so callers pass "" as the
 * token. The reply is returned as a list of Country models with numeric ids.
 */
public class GetCountriesRequest extends BaseRequest<ArrayList<Country>> {

    /**
     * Rebuilds the request from a Parcel through the Parcel constructor below.
     */
    public final static Parcelable.Creator<GetCountriesRequest> CREATOR = new Parcelable.Creator<GetCountriesRequest>() {
        @Override
        public GetCountriesRequest createFromParcel(Parcel in) {
            return new GetCountriesRequest(in);
        }

        @Override
        public GetCountriesRequest[] newArray(int size) {
            return new GetCountriesRequest[size];
        }
    };

    /**
     * This class adds no fields, so it keeps the inherited parcel methods.
     */
    public GetCountriesRequest() {
        super("auth/countries");
    }

    public GetCountriesRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // Null input: this request sends no fields of its own.
        return null;
    }

    @Override
    protected ArrayList<Country> parseResponse(Reader response) throws ServerException {

        Gson gson = new Gson();
        CountiesResult result = gson.fromJson(response, CountiesResult.class);

        // Runs before any entry is mapped, so errors reported in the reply are handled before the
        // result is read.
        checkForExeptions(result);

        // The Gson entries keep id as a string and states as an array. A non-numeric id throws
        // NumberFormatException, and a missing states array becomes an empty list.
        ArrayList<Country> countries = new ArrayList<Country>();
        // Each entry maps to one Country. For example, the mock's second entry, with id "2",
        // phone_code "34" and an empty states array, gives Country(2, "Spain", "ES", "34", []).
        for (CountiesResult.Countries.Country c : result.getResult().getCountries()) {
            ArrayList<String> states = new ArrayList<String>();
            if (c.getStates() != null) {
                // Arrays.asList gives a fixed-size view, so the names are copied into a new
                // ArrayList that callers can change.
                states.addAll(Arrays.asList(c.getStates()));
            }
            countries.add(new Country(Integer.parseInt(c.getId()), c.getName(), c.getCode(),
                    c.getPhoneCode(), states));
        }
        return countries;
    }

    @Override
    protected String getMockJsonText() {
        // A sample reply in the shape parseResponse expects: one country with states and one with
        // an empty states array, so both mapping paths run.
        return "{\"result\":{\"countries\":[" +
                "{\"id\":\"1\",\"name\":\"United States\",\"code\":\"US\",\"phone_code\":\"1\"," +
                "\"states\":[\"Alabama\",\"Alaska\"]}," +
                "{\"id\":\"2\",\"name\":\"Spain\",\"code\":\"ES\",\"phone_code\":\"34\",\"states\":[]}" +
                "]},\"errors\":null}";
    }

}
