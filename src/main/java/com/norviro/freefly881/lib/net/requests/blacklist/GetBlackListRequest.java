/*
 * Fetches the black list from the black_list/get path and returns it as an array of number
 * strings. No input object is built, so getInputJsonString returns null. The reply is parsed with
 * Gson into a BlackListResult and checked for errors before the inner list is taken out. The class
 * has no fields of its own, so it keeps the base class's parcel methods and only supplies a
 * CREATOR that rebuilds it from a Parcel.
 */
package com.norviro.freefly881.lib.net.requests.blacklist;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.BlackListResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class GetBlackListRequest extends BaseRequest<String[]> {
	public GetBlackListRequest() {
		super("black_list/get");
	}

	public GetBlackListRequest(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected String getInputJsonString() {
		// Null means there is no JSON input to send; the request takes no parameters.
		return null;
	}

	@Override
	protected String[] parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
		BlackListResult result = gson.fromJson(response, BlackListResult.class);
		checkForExeptions(result);
		// Without errors the reply carries a result object. Its black_list array is returned
		// directly, with no copy.
		return result.getResult().getBlackList();
	}

	@Override
	protected String getMockJsonText() {
		return "{\"result\":{\"black_list\":[\"882 1234567890\",\"881 1234567893\",\"882 1234567891\",\"882 1234567892\",\"882 2222222235\"]},\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"error\":null}";
	}

	public static final Parcelable.Creator<GetBlackListRequest> CREATOR = new Parcelable.Creator<GetBlackListRequest>() {
		@Override
		public GetBlackListRequest createFromParcel(Parcel in) {
			return new GetBlackListRequest(in);
		}

		@Override
		public GetBlackListRequest[] newArray(int size) {
			return new GetBlackListRequest[size];
		}
	};
}
