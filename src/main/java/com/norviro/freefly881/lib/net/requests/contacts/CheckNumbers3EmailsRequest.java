/*
 * Sends lists of phone numbers and emails to the contacts/check path and returns the
 * Emails3Numbers part of the reply. The constructor turns both ArrayLists into arrays. When the
 * body is built, each number is passed through FreeFlyNumbersUtil.removeSpace, while the emails
 * are sent unchanged. The reply is parsed with Gson into an Emails3NumbersResult and checked for
 * errors before its result is returned. Both arrays are parceled, numbers first and then emails.
 */
package com.norviro.freefly881.lib.net.requests.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.Numbers3Emails;
import com.norviro.freefly881.lib.data.gson.results.Emails3NumbersResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.utils.FreeFlyNumbersUtil;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;

public class CheckNumbers3EmailsRequest extends BaseRequest<Emails3NumbersResult.Emails3Numbers> {

	private String[] numbers;
	private String[] emails;

	public CheckNumbers3EmailsRequest(ArrayList<String> numbers,
			ArrayList<String> emails) {
		super("contacts/check");
		// Both lists must be non-null, since toArray is called on them directly; the arrays are
		// snapshots, so later changes to the lists are not sent.
		this.numbers = numbers.toArray(new String[numbers.size()]);
		this.emails = emails.toArray(new String[emails.size()]);
	}

	public CheckNumbers3EmailsRequest(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected String getInputJsonString() {
		ArrayList<String> newNumbers = new ArrayList<String>();
		// Builds a new list and leaves the stored array unchanged, so the request can be sent
		// again from the same numbers.
		for (String number : numbers) {
			String clearNumber = FreeFlyNumbersUtil.removeSpace(number);
			newNumbers.add(clearNumber);
		}
		// Order is kept: with two numbers in, the array has two cleaned numbers in the same
		// positions, and emails keeps its own order.
		Numbers3Emails obj = new Numbers3Emails(
				newNumbers.toArray(new String[0]), emails);
		return getStringByJson(obj);
	}

	@Override
	protected Emails3NumbersResult.Emails3Numbers parseResponse(Reader response)
			throws ServerException {
		Gson gson = new Gson();
		Emails3NumbersResult result = gson.fromJson(response,
				Emails3NumbersResult.class);
		checkForExeptions(result);
		return result.getResult();
	}

	@Override
	protected String getMockJsonText() {
		return "{    \"errors\": null,    \"result\": [        \"0123456789\"    ]}";
	}

	public static final Parcelable.Creator<CheckNumbers3EmailsRequest> CREATOR = new Parcelable.Creator<CheckNumbers3EmailsRequest>() {
		@Override
		public CheckNumbers3EmailsRequest createFromParcel(Parcel in) {
			return new CheckNumbers3EmailsRequest(in);
		}

		@Override
		public CheckNumbers3EmailsRequest[] newArray(int size) {
			return new CheckNumbers3EmailsRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Numbers then emails; readFromParcel must read them in this order, since both are string
		// arrays and a swap would go unnoticed.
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
