/*
 * Sends a push notification token and its platform string to the
 * user/update_push_notifications_token endpoint and returns the result string of the reply. Both
 * values are held in fields and packed into a PushToken JSON body when the body is requested. They
 * are also written to, and read from, parcels in a fixed order after the base class data.
 */
package com.norviro.freefly881.lib.net.requests.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.PushToken;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class UpdatePushTokenRequest extends BaseRequest<String> {
	
	private String token;
	private String platform;

	public UpdatePushTokenRequest(String token, String platform) {
		super("user/update_push_notifications_token");
		this.token = token;
		this.platform = platform;
	}

	@Override
	protected String getInputJsonString() {
		// Token and platform travel together in one PushToken object, so the server receives both
		// in a single JSON body.
		PushToken obj = new PushToken(token, platform);
		return getStringByJson(obj);
	}
	
	@Override
	protected String parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
	    GsonResultString result = gson.fromJson(response, GsonResultString.class);
	    
	    // Errors carried in the reply are checked before the result string is returned.
	    checkForExeptions(result);
	    
		return result.getResult();
	}

	@Override
	protected String getMockJsonText() {
		return "{MOCK}";
	}

	// ---- PARCELABLE METHODS ----  //
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// Token is written before platform, and readFromParcel reads them in that order. Swapping
		// either side would put each value into the other field.
		parcel.writeString(this.token);
		parcel.writeString(this.platform);
	}
	
	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);

		this.token = parcel.readString();
		this.platform = parcel.readString();
	}
	
	public static final Parcelable.Creator<UpdatePushTokenRequest> CREATOR = new Parcelable.Creator<UpdatePushTokenRequest>() {
	    public UpdatePushTokenRequest createFromParcel(Parcel in) {
	        return new UpdatePushTokenRequest(in);
	    }

	    public UpdatePushTokenRequest[] newArray(int size) {
	        return new UpdatePushTokenRequest[size];
	    }
	};

	public UpdatePushTokenRequest(Parcel parcel) {
		super(parcel);
	}

}
