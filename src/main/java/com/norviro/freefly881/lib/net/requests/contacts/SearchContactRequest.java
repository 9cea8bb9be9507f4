/*
 * Searches contacts through the contacts/search path and returns the matching Contact array. Four
 * constructors fill more or fewer of the query, page, fields, country, state and city values.
 * Fields left unset keep Java defaults, which are null for the strings and the array and 0 for the
 * page, and all six are passed to SearchContactsRequest when the body is built. The reply is
 * parsed into a SearchContactsResult and checked for errors before the contacts are taken out. All
 * six values are parceled after the base fields in one fixed order.
 */
package com.norviro.freefly881.lib.net.requests.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.SearchContactsRequest;
import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.data.gson.results.SearchContactsResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class SearchContactRequest extends BaseRequest<Contact[]> {

	private String request;
	/**
	 * Defaults to 0 when a constructor without a page is used.
	 */
	private int pageNumber;
	private String[] fields;
	private String country;
	private String state;
	private String city;

	/**
	 * Only the query is set: for new SearchContactRequest("ann") the body gets "ann", page 0, and
	 * null fields, country, state and city.
	 */
	public SearchContactRequest(String request) {
		super("contacts/search");
		this.request = request;
	}

	public SearchContactRequest(String request, int page) {
		super("contacts/search");
		this.request = request;
		this.pageNumber = page;
	}

	/**
	 * Leaves the three location values null; only the four-argument-plus constructor below sets
	 * them.
	 */
	public SearchContactRequest(String request, int page, String[] fields) {
		super("contacts/search");
		this.request = request;
		this.pageNumber = page;
		this.fields = fields;
	}

	public SearchContactRequest(String request, int page, String[] fields,
			String country, String state, String city) {
		super("contacts/search");
		this.request = request;
		this.pageNumber = page;
		this.fields = fields;
		this.country = country;
		this.state = state;
		this.city = city;
	}

	public SearchContactRequest(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected String getInputJsonString() {
		// Every field is passed even when unset, so the shape of the body comes from
		// SearchContactsRequest and getStringByJson, not from which constructor was used.
		SearchContactsRequest obj = new SearchContactsRequest(request,
				pageNumber, fields, country, state, city);
		return getStringByJson(obj);
	}

	@Override
	protected Contact[] parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
		SearchContactsResult result = gson.fromJson(response,
				SearchContactsResult.class);
		checkForExeptions(result);
		return result.getResult().getContacts();
	}

	@Override
	protected String getMockJsonText() {
		return "{    \"errors\": null,    \"result\": {        \"contacts\": [            {                \"id\": \"66\",                \"number\": \"10123456789\",                \"name\": \"John Sample\",                \"email\": \"john.sample@mail.example\",                \"mobilePhone\": \"0123456789\",                \"countryId\": \"1\",                \"myLink\": \"www.mysite.com\",                \"aboutMe\": \"TEXT\"            }        ]    }}";
	}

	public static final Parcelable.Creator<SearchContactRequest> CREATOR = new Parcelable.Creator<SearchContactRequest>() {
		@Override
		public SearchContactRequest createFromParcel(Parcel in) {
			return new SearchContactRequest(in);
		}

		@Override
		public SearchContactRequest[] newArray(int size) {
			return new SearchContactRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(request);
		// The write order is request, page, fields, country, state, city, and readFromParcel must
		// follow it exactly, since the four strings could be read into each other's places without
		// any error.
		parcel.writeInt(pageNumber);
		parcel.writeStringArray(fields);
		parcel.writeString(country);
		parcel.writeString(state);
		parcel.writeString(city);
	}

	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		// Each read matches a write in writeToParcel; adding a field means adding it at the same
		// point in both methods.
		request = parcel.readString();
		pageNumber = parcel.readInt();
		fields = parcel.createStringArray();
		country = parcel.readString();
		state = parcel.readString();
		city = parcel.readString();
	}
}
