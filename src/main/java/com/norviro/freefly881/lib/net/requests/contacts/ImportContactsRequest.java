/*
 * Sends numbers and emails to the contacts/send_invite path and returns any contacts the reply
 * lists. Both arrays are put into a Numbers3Emails object for the JSON body. Unlike the check
 * request, the numbers are sent as given, with no space removal. The reply is parsed into a
 * SearchContactsResult and checked for errors. A reply without a result gives null, and both
 * arrays are parceled, numbers before emails.
 */
package com.norviro.freefly881.lib.net.requests.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.Numbers3Emails;
import com.norviro.freefly881.lib.data.gson.results.Contact;
import com.norviro.freefly881.lib.data.gson.results.SearchContactsResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class ImportContactsRequest extends BaseRequest<Contact[]> {

	private String[] numbers;
	private String[] emails;

	public ImportContactsRequest(String[] numbers, String[] emails) {
		super("contacts/send_invite");
		// Both arrays are stored without copying, so they are read when the body is built, not
		// when the request is made.
		this.numbers = numbers;
		this.emails = emails;
	}

	public ImportContactsRequest(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected String getInputJsonString() {
		// The same body shape as the check request, but the numbers are not cleaned first.
		Numbers3Emails obj = new Numbers3Emails(numbers, emails);
		return getStringByJson(obj);
	}

	@Override
	protected Contact[] parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
		SearchContactsResult result = gson.fromJson(response,
				SearchContactsResult.class);
		checkForExeptions(result);
		// Uses the same result shape as the search request and reads it through
		// SearchContactsResult. A reply without a result gives null.
		return result.getResult() == null ? null : result.getResult().getContacts();
	}

	@Override
	protected String getMockJsonText() {
		return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"errors\":null}";
	}

	public static final Parcelable.Creator<ImportContactsRequest> CREATOR = new Parcelable.Creator<ImportContactsRequest>() {
		@Override
		public ImportContactsRequest createFromParcel(Parcel in) {
			return new ImportContactsRequest(in);
		}

		@Override
		public ImportContactsRequest[] newArray(int size) {
			return new ImportContactsRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Same order as the reads in readFromParcel: numbers, then emails.
		parcel.writeStringArray(numbers);
		parcel.writeStringArray(emails);
	}

	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		numbers = parcel.createStringArray();
		emails = parcel.createStringArray();
	}
}
