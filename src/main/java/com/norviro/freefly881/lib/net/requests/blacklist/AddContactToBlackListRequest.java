/*
 * Removes nothing and adds one phone number to the black list through the black_list/add path,
 * returning the server's string result. The number given to the constructor is wrapped in an
 * FfNumber and turned into JSON by getStringByJson. The reply is parsed with Gson into a
 * GsonResultString and checked for errors before its result is returned. The number also survives
 * parceling: writeToParcel writes it after the base fields, and readFromParcel reads it back at
 * the same point.
 */
package com.norviro.freefly881.lib.net.requests.blacklist;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.FfNumber;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class AddContactToBlackListRequest extends BaseRequest<String> {
	/**
	 * The only request-specific state, used by getInputJsonString and by both parcel methods.
	 */
	private String telNumber;

	public AddContactToBlackListRequest(String telNumber) {
		super("black_list/add");
		this.telNumber = telNumber;
	}

	/**
	 * Sets no field itself; telNumber is restored by readFromParcel.
	 */
	public AddContactToBlackListRequest(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected String getInputJsonString() {
		FfNumber obj = new FfNumber(telNumber);
		return getStringByJson(obj);
	}

	@Override
	protected String parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
		GsonResultString result = gson.fromJson(response,
				GsonResultString.class);
		// Runs before getResult, so a reply that carries errors leaves through ServerException
		// instead of returning a value.
		checkForExeptions(result);
		return result.getResult();
	}

	@Override
	protected String getMockJsonText() {
		return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"errors\":null}";
	}

	public static final Parcelable.Creator<AddContactToBlackListRequest> CREATOR = new Parcelable.Creator<AddContactToBlackListRequest>() {
		@Override
		public AddContactToBlackListRequest createFromParcel(Parcel in) {
			return new AddContactToBlackListRequest(in);
		}

		@Override
		public AddContactToBlackListRequest[] newArray(int size) {
			return new AddContactToBlackListRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Must stay right after the base fields, matching the read order in readFromParcel.
		parcel.writeString(telNumber);
	}

	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		telNumber = parcel.readString();
	}
}
