/*
 * Takes one phone number off the black list through the black_list/remove path and returns the
 * server's string result. It mirrors the add request: the number is wrapped in an FfNumber for the
 * JSON body, and the reply is read into a GsonResultString whose errors are checked before the
 * result is returned. The number is parceled after the base fields and read back in the same
 * order, so a rebuilt request sends the same number.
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

public class RemoveContactFromBlackListRequest extends BaseRequest<String> {
	/**
	 * Set once by the public constructor or by readFromParcel, and read when the JSON body is
	 * built.
	 */
	private String telNumber;

	public RemoveContactFromBlackListRequest(String telNumber) {
		super("black_list/remove");
		this.telNumber = telNumber;
	}

	public RemoveContactFromBlackListRequest(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected String getInputJsonString() {
		// The same FfNumber wrapper as the add request, so both paths send the number in one
		// shape.
		FfNumber obj = new FfNumber(telNumber);
		return getStringByJson(obj);
	}

	@Override
	protected String parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
		GsonResultString result = gson.fromJson(response,
				GsonResultString.class);
		checkForExeptions(result);
		return result.getResult();
	}

	@Override
	protected String getMockJsonText() {
		return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"errors\":null}";
	}

	public static final Parcelable.Creator<RemoveContactFromBlackListRequest> CREATOR = new Parcelable.Creator<RemoveContactFromBlackListRequest>() {
		@Override
		public RemoveContactFromBlackListRequest createFromParcel(Parcel in) {
			return new RemoveContactFromBlackListRequest(in);
		}

		@Override
		public RemoveContactFromBlackListRequest[] newArray(int size) {
			return new RemoveContactFromBlackListRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Its position must match the readString call in readFromParcel, or the fields would be
		// read out of step.
		parcel.writeString(telNumber);
	}

	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		telNumber = parcel.readString();
	}
}
