/*
 * Builds the request that edits a scheduled voice mail. The constructor fixes the
 * "voice_mail/edit_scheduled" path and keeps a name and a delivery date. getInputJsonString wraps
 * those two values in a ScheduledVMNameDate and serializes it through getStringByJson.
 * parseResponse reads the reply as a GsonResultString. The two fields also travel through a
 * Parcel, after the superclass data.
 */
package com.norviro.freefly881.lib.net.requests.scheduled;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.ScheduledVMNameDate;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class EditScheduledVMRequest extends BaseRequest {

    /**
     * Android finds this public static field by the exact name CREATOR when it rebuilds the
     * request from a Parcel; newArray only allocates the array, so every slot starts as null.
     */
    public final static Parcelable.Creator<EditScheduledVMRequest> CREATOR = new Parcelable.Creator<EditScheduledVMRequest>() {
        @Override
        public EditScheduledVMRequest createFromParcel(Parcel in) {
            return new EditScheduledVMRequest(in);
        }

        @Override
        public EditScheduledVMRequest[] newArray(int size) {
            return new EditScheduledVMRequest[size];
        }
    };

    private String name;

    private String deliveryDate;

    public EditScheduledVMRequest(String name, String deliveryDate) {
        super("voice_mail/edit_scheduled");
        this.name = name;
        this.deliveryDate = deliveryDate;
    }

    /**
     * Sets no field itself, so name and deliveryDate get values only when readFromParcel runs.
     */
    public EditScheduledVMRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // The constructor argument order is name first, then deliveryDate, matching the field pair
        // this request carries.
        ScheduledVMNameDate obj = new ScheduledVMNameDate(name, deliveryDate);
        return getStringByJson(obj);
    }

    @Override
    protected String parseResponse(Reader response) throws ServerException {

        Gson gson = new Gson();
        GsonResultString result = gson.fromJson(response, GsonResultString.class);

        // This is the only call here that can raise the declared ServerException, and it runs
        // before getResult, so no value is returned once it throws.
        checkForExeptions(result);

        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        return "{\"result\":null," +
                "\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\"," +
                "\"errors\":null}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The write order must match readFromParcel exactly: name, then deliveryDate, both after
        // the superclass data.
        parcel.writeString(name);
        parcel.writeString(deliveryDate);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        // The superclass data is read first because writeToParcel wrote it first; reading the
        // fields before it would shift every value.
        super.readFromParcel(parcel);
        name = parcel.readString();
        deliveryDate = parcel.readString();
    }
}
