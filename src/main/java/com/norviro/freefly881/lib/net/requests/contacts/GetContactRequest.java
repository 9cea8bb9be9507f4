/*
 * Fetches the user's contacts from the contacts/get path and returns them as a Contact array. It
 * sends no input, so getInputJsonString returns null. It reads the reply through
 * SearchContactsResult, the same result type the search request uses. The class has no fields of
 * its own, so it keeps the base parcel methods and only supplies a CREATOR.
 */
package com.norviro.freefly881.lib.net.requests.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.data.gson.results.SearchContactsResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class GetContactRequest extends BaseRequest<Contact[]> {

	public GetContactRequest() {
		super("contacts/get");
	}

	public GetContactRequest(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected String getInputJsonString() {
		// The request takes no parameters, so no JSON object is built.
		return null;
	}

	@Override
	protected Contact[] parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
		SearchContactsResult result = gson.fromJson(response,
				SearchContactsResult.class);
		checkForExeptions(result);
		// No null check on getResult here, unlike the import request, so a reply without errors is
		// expected to carry a result object.
		return result.getResult().getContacts();
	}

	@Override
	protected String getMockJsonText() {
		return "{    \"errors\": null,    \"result\": {        \"contacts\": [            {                \"id\": \"66\",                \"number\": \"10123456789\",                \"name\": \"John Sample\",                \"email\": \"john.sample@mail.example\",                \"mobilePhone\": \"0123456789\",                \"countryId\": \"1\",                \"myLink\": \"www.mysite.com\",                \"aboutMe\": \"TEXT\"            }        ]    }}";
	}

	public static final Parcelable.Creator<GetContactRequest> CREATOR = new Parcelable.Creator<GetContactRequest>() {
		@Override
		public GetContactRequest createFromParcel(Parcel in) {
			return new GetContactRequest(in);
		}

		@Override
		public GetContactRequest[] newArray(int size) {
			return new GetContactRequest[size];
		}
	};
}
