/*
 * Removes one contact by id through the contacts/remove path. The id is wrapped in a
 * DeleteFromContacts object for the JSON body. The reply is first read fully into a string, then
 * parsed as a plain GsonResult only to check it for errors. parseResponse returns null whenever it
 * does not throw, so callers learn only whether the call succeeded. The id is parceled after the
 * base fields.
 */
package com.norviro.freefly881.lib.net.requests.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.DeleteFromContacts;
import com.norviro.freefly881.lib.data.gson.results.GsonResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class DeleteContactRequest extends BaseRequest<String> {

	private String id;

	public DeleteContactRequest(String id) {
		super("contacts/remove");
		this.id = id;
	}

	public DeleteContactRequest(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected String getInputJsonString() {
		DeleteFromContacts obj = new DeleteFromContacts(id);
		return getStringByJson(obj);
	}

	@Override
	protected String parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
		// Collects the whole reply so that Gson can parse it from one string.
		StringBuilder recivedSource = new StringBuilder();
		// read reader to string
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(response);
			String line;
			// readLine drops line endings, so the lines are joined with no separator; a JSON reply
			// split over lines still parses the same way.
			while ((line = reader.readLine()) != null) {
				recivedSource.append(line);
			}
		} catch (IOException e) {
			// On a read error the trace is printed and parsing goes on with whatever text was
			// collected so far.
			e.printStackTrace();
		} finally {
			// Closing the BufferedReader also closes the response Reader it wraps.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Errors in the reply are raised as ServerException. Otherwise the result is null.
		checkForExeptions(gson.fromJson(recivedSource.toString(), GsonResult.class));
		// Nothing from the reply is returned, even on success.
		return null;
	}

	@Override
	protected String getMockJsonText() {
		return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"errors\":null}";
	}

	public static final Parcelable.Creator<DeleteContactRequest> CREATOR = new Parcelable.Creator<DeleteContactRequest>() {
		@Override
		public DeleteContactRequest createFromParcel(Parcel in) {
			return new DeleteContactRequest(in);
		}

		@Override
		public DeleteContactRequest[] newArray(int size) {
			return new DeleteContactRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(id);
	}

	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		id = parcel.readString();
	}
}
