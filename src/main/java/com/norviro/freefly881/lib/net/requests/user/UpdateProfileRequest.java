/*
 * Builds the server request that sends a PersonalData object to the user/update_profile endpoint
 * and returns the result string from the reply. The overrides give the base request class the JSON
 * body, the reply parser and a canned reply. The parcelable methods carry the profile data along
 * with the base class data.
 */
package com.norviro.freefly881.lib.net.requests.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.UpdateProfile;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class UpdateProfileRequest extends BaseRequest<String> {

	private PersonalData personalData;

	public UpdateProfileRequest(PersonalData pData) {
		super("user/update_profile");
		this.personalData = pData;
	}

	@Override
	protected String getInputJsonString() {
		// A new UpdateProfile wrapper is built from the stored PersonalData on every call and
		// turned into JSON by the base class helper, so edits made to that object before sending
		// are included.
		UpdateProfile obj = new UpdateProfile(this.personalData);
		return getStringByJson(obj);
	}
	
	@Override
	protected String parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
	    GsonResultString result = gson.fromJson(response, GsonResultString.class);
	    
	    // The reply goes through the base class error check before its result is read, and that
	    // check is the only call here that can raise the declared ServerException.
	    checkForExeptions(result);
	    
		return result.getResult();
	}

	@Override
	protected String getMockJsonText() {
		return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"error\":null}";
	}

	// ---- PARCELABLE METHODS ----  //
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		
		// PersonalData is written after the base class data, and readFromParcel reads it back in
		// that same order.
		parcel.writeParcelable(personalData, flags);
	}
	
	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);

		// PersonalData's class loader is passed so the parcel can rebuild that concrete type.
		personalData = parcel.readParcelable(PersonalData.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<UpdateProfileRequest> CREATOR = new Parcelable.Creator<UpdateProfileRequest>() {
	    public UpdateProfileRequest createFromParcel(Parcel in) {
	        return new UpdateProfileRequest(in);
	    }

	    public UpdateProfileRequest[] newArray(int size) {
	        return new UpdateProfileRequest[size];
	    }
	};

	public UpdateProfileRequest(Parcel parcel) {
		super(parcel);
	}

}
