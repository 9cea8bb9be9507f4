/*
 * Sends a voice mail name to the voice_mail/remove endpoint and returns the result string of the
 * reply. The name is wrapped in a VoiceMailName JSON body when the body is requested. It is
 * written to and read from parcels after the base class data.
 */
package com.norviro.freefly881.lib.net.requests.voicemail;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.VoiceMailName;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

/**
 * The raw BaseRequest type means the String from parseResponse is not tied to a type argument.
 */
public class RemoveVoiceMailRequest extends BaseRequest {
	
	private String name;
	
	public RemoveVoiceMailRequest(String name) {
		super("voice_mail/remove");
		this.name = name;
	}

	@Override
	protected String getInputJsonString() {
		// This body wrapper is VoiceMailName, not the VoiceMailURL used by the get request, though
		// both are built from the name alone.
		VoiceMailName obj = new VoiceMailName(name);
		return getStringByJson(obj);
	}

	@Override
	protected String parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
	    GsonResultString result = gson.fromJson(response, GsonResultString.class);
	    
	    // The error check runs before the result is read, so a failed removal surfaces as a
	    // ServerException.
	    checkForExeptions(result);
	    
		return result.getResult();
	}

	@Override
	protected String getMockJsonText() {
		return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"errors\":null}";
	}

	// ---- PARCELABLE METHODS ----  //
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		// The name follows the base class data, matching the readString order in readFromParcel.
		parcel.writeString(this.name);
	}
	
	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);

		this.name = parcel.readString();
	}

	public static final Parcelable.Creator<RemoveVoiceMailRequest> CREATOR = new Parcelable.Creator<RemoveVoiceMailRequest>() {
	    public RemoveVoiceMailRequest createFromParcel(Parcel in) {
	        return new RemoveVoiceMailRequest(in);
	    }

	    public RemoveVoiceMailRequest[] newArray(int size) {
	        return new RemoveVoiceMailRequest[size];
	    }
	};
	
	public RemoveVoiceMailRequest(Parcel parcel) {
		super(parcel);
	}

}
