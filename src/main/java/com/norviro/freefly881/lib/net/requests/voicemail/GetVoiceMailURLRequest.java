/*
 * Sends the name of one voice mail to the voice_mail/get endpoint and returns the result string of
 * the reply. The name is the only state of its own. It is wrapped in a VoiceMailURL JSON body when
 * the body is requested, and written to and read from parcels after the base class data.
 */
package com.norviro.freefly881.lib.net.requests.voicemail;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.VoiceMailURL;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class GetVoiceMailURLRequest extends BaseRequest<String> {
	
	private String name;
	
	public GetVoiceMailURLRequest(String name) {
		super("voice_mail/get");
		this.name = name;
	}

	@Override
	protected String getInputJsonString() {
		// The name is wrapped in a VoiceMailURL object and turned into JSON by the base class
		// helper.
		VoiceMailURL obj = new VoiceMailURL(name);
		return getStringByJson(obj);
	}

	@Override
	protected String parseResponse(Reader response) throws ServerException {
		Gson gson = new Gson();
	    GsonResultString result = gson.fromJson(response, GsonResultString.class);
	    
	    checkForExeptions(result);
	    
		// This returns the reply's result string only after the error check above has passed.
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
		// This single string must stay in step with the one readString in readFromParcel, after
		// the base class data.
		parcel.writeString(this.name);
	}
	
	@Override
	protected void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);

		this.name = parcel.readString();
	}
	
	public static final Parcelable.Creator<GetVoiceMailURLRequest> CREATOR = new Parcelable.Creator<GetVoiceMailURLRequest>() {
	    public GetVoiceMailURLRequest createFromParcel(Parcel in) {
	        return new GetVoiceMailURLRequest(in);
	    }

	    public GetVoiceMailURLRequest[] newArray(int size) {
	        return new GetVoiceMailURLRequest[size];
	    }
	};

	public GetVoiceMailURLRequest(Parcel parcel) {
		super(parcel);
	}

}
