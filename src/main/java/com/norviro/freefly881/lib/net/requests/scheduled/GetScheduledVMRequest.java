/*
 * Fetches the scheduled voice mails from the "voice_mail/get_outbox" path. No input object is
 * built, and parseResponse maps the reply onto ScheduledVoiceMailResult. It then returns that
 * result's array of ScheduledVoiceMail entries. The request has no fields of its own, so only
 * superclass state goes through a Parcel.
 */
package com.norviro.freefly881.lib.net.requests.scheduled;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.ScheduledVoiceMailResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class GetScheduledVMRequest extends BaseRequest {

    public final static Parcelable.Creator<GetScheduledVMRequest> CREATOR = new Parcelable.Creator<GetScheduledVMRequest>() {
        @Override
        public GetScheduledVMRequest createFromParcel(Parcel in) {
            return new GetScheduledVMRequest(in);
        }

        @Override
        public GetScheduledVMRequest[] newArray(int size) {
            return new GetScheduledVMRequest[size];
        }
    };

    public GetScheduledVMRequest() {
        super("voice_mail/get_outbox");
    }

    public GetScheduledVMRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // Returns null because this request builds no input object.
        return null;
    }

    @Override
    protected ScheduledVoiceMailResult.ScheduledVoiceMail[] parseResponse(Reader response) throws ServerException {

        Gson gson = new Gson();
        ScheduledVoiceMailResult result = gson.fromJson(response, ScheduledVoiceMailResult.class);

        // Runs before getResult, so when it throws ServerException no array is returned.
        checkForExeptions(result);

        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // Parsed as a ScheduledVoiceMailResult, this text yields a null result, so parseResponse
        // returns null rather than an empty array.
        return "{\"result\":null," +
                "\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\"," +
                "\"errors\":null}";
    }

}
