/*
 * Builds the request that removes one scheduled voice mail, chosen by name, through the
 * "voice_mail/remove_scheduled" path. getInputJsonString serializes the name as a ScheduledVMName
 * through getStringByJson. parseResponse returns the string result of a GsonResultString reply.
 * The name is the only field added to the superclass Parcel data.
 */
package com.norviro.freefly881.lib.net.requests.scheduled;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.ScheduledVMName;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class RemoveScheduledVMRequest extends BaseRequest {

    /**
     * Android finds this public static field by the exact name CREATOR; newArray only allocates,
     * and every slot starts as null.
     */
    public final static Parcelable.Creator<RemoveScheduledVMRequest> CREATOR = new Parcelable.Creator<RemoveScheduledVMRequest>() {
        @Override
        public RemoveScheduledVMRequest createFromParcel(Parcel in) {
            return new RemoveScheduledVMRequest(in);
        }

        @Override
        public RemoveScheduledVMRequest[] newArray(int size) {
            return new RemoveScheduledVMRequest[size];
        }
    };

    private String name;

    public RemoveScheduledVMRequest(String name) {
        super("voice_mail/remove_scheduled");
        this.name = name;
    }

    /**
     * Assigns no field itself; name is set only when readFromParcel runs.
     */
    public RemoveScheduledVMRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        ScheduledVMName obj = new ScheduledVMName(name);
        return getStringByJson(obj);
    }

    @Override
    protected String parseResponse(Reader response) throws ServerException {

        Gson gson = new Gson();
        GsonResultString result = gson.fromJson(response, GsonResultString.class);

        // This is the only call here that can raise ServerException, and it comes before
        // getResult, so a thrown error returns nothing.
        checkForExeptions(result);

        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // Parsed as a GsonResultString, this text yields a null result, so parseResponse returns
        // null.
        return "{\"result\":null," +
                "\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\"," +
                "\"errors\":null}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The name goes after the superclass data, and readFromParcel reads it in that same
        // position.
        parcel.writeString(name);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // A null name written by writeString comes back as null here, because Parcel keeps null
        // strings.
        name = parcel.readString();
    }
}
