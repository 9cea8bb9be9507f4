/*
 * Sends a batch of numbers to the contacts/add path and returns the server's string result. The
 * array from the constructor is wrapped in a Numbers object and turned into JSON by
 * getStringByJson. The reply is parsed into a GsonResultString and checked for errors before its
 * result is returned. The array is carried through a Parcel after the base fields.
 */
package com.norviro.freefly881.lib.net.requests.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.Numbers;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class AddContactsRequest extends BaseRequest<String> {

	/**
	 * Stored as given, not copied, so changes the caller makes to the array before the body is
	 * built show up in the JSON.
	 */
	private String[] numbers;

	public AddContactsRequest(String[] numbers) {
		super("contacts/add");
		this.numbers = numbers;
	}

	public AddContactsRequest(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected String getInputJsonString() {
		Numbers obj = new Numbers(numbers);
		return getStringByJson(obj);
	}

	@Override
	protected String parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
		GsonResultString result = gson.fromJson(response, GsonResultString.class);
		checkForExeptions(result);
		return result.getResult();
	}

	@Override
	protected String getMockJsonText() {
		return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"errors\":null}";
	}

	public static final Parcelable.Creator<AddContactsRequest> CREATOR = new Parcelable.Creator<AddContactsRequest>() {
		@Override
		public AddContactsRequest createFromParcel(Parcel in) {
			return new AddContactsRequest(in);
		}

		@Override
		public AddContactsRequest[] newArray(int size) {
			return new AddContactsRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// A null array is written as a marker that createStringArray reads back as null, so null
		// survives the round trip.
		parcel.writeStringArray(numbers);
	}

	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		numbers = parcel.createStringArray();
	}
}
