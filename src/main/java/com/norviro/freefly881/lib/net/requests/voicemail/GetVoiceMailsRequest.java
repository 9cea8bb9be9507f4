/*
 * Requests the voice mail inbox from voice_mail/get_inbox and returns the reply's result as an
 * array of VoiceMail entries. The class has no fields, so it sends no body and adds nothing of its
 * own to parcels.
 */
package com.norviro.freefly881.lib.net.requests.voicemail;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.VoiceMailResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

/**
 * The raw BaseRequest type lets parseResponse return a VoiceMail array where the typed siblings
 * return String.
 */
public class GetVoiceMailsRequest extends BaseRequest {

	public GetVoiceMailsRequest() {
		super("voice_mail/get_inbox");
	}

	@Override
	protected String getInputJsonString() {
		// Returning null supplies no JSON body, since the request holds no parameters.
		return null;
	}

	@Override
	protected VoiceMailResult.VoiceMail[] parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
	    VoiceMailResult result = gson.fromJson(response, VoiceMailResult.class);
	    
	    // Errors carried in the reply are checked before the array is handed back.
	    checkForExeptions(result);
	    
		return result.getResult();
	}

	@Override
	protected String getMockJsonText() {
		return "{\"result\":null,\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"errors\":null}";
	}

	// ---- PARCELABLE METHODS ----  //
	public static final Parcelable.Creator<GetVoiceMailsRequest> CREATOR = new Parcelable.Creator<GetVoiceMailsRequest>() {
	    public GetVoiceMailsRequest createFromParcel(Parcel in) {
	        return new GetVoiceMailsRequest(in);
	    }

	    public GetVoiceMailsRequest[] newArray(int size) {
	        return new GetVoiceMailsRequest[size];
	    }
	};

	public GetVoiceMailsRequest(Parcel parcel) {
		super(parcel);
	}

}
