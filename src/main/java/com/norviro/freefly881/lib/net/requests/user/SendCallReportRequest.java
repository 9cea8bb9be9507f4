/*
 * Builds the request that reports one call through the "call/data" path. It carries an int
 * duration, a target string and a date string. getInputJsonString wraps the three in a CallReport
 * and serializes it through getStringByJson. parseResponse returns the string result of a
 * GsonResultString reply. All three fields are parcelled after the superclass data.
 */
package com.norviro.freefly881.lib.net.requests.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.CallReport;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class SendCallReportRequest extends BaseRequest<String> {

    public final static Parcelable.Creator<SendCallReportRequest> CREATOR = new Parcelable.Creator<SendCallReportRequest>() {
        @Override
        public SendCallReportRequest createFromParcel(Parcel in) {
            return new SendCallReportRequest(in);
        }

        @Override
        public SendCallReportRequest[] newArray(int size) {
            return new SendCallReportRequest[size];
        }
    };

    /**
     * This field is an int, unlike the string fields, so it goes through writeInt and readInt
     * rather than writeString.
     */
    private int duration;

    private String target;

    private String date;

    /**
     * The values are stored as given, with no range check on duration and no null check on target
     * or date.
     */
    public SendCallReportRequest(int duration, String target, String date) {
        super("call/data");
        this.duration = duration;
        this.target = target;
        this.date = date;
    }

    public SendCallReportRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // CallReport takes duration, target and date in this order, matching the constructor
        // order.
        CallReport obj = new CallReport(duration, target, date);
        return getStringByJson(obj);
    }

    @Override
    protected String parseResponse(Reader response) throws ServerException {

        Gson gson = new Gson();
        GsonResultString result = gson.fromJson(response, GsonResultString.class);

        // This is the only call here that can raise ServerException, and it runs before getResult.
        checkForExeptions(result);

        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        return "{MOCK}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The write order is duration, target, then date; readFromParcel must read the same types
        // in the same order, or the int would be read from string data.
        parcel.writeInt(duration);
        parcel.writeString(target);
        parcel.writeString(date);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // Reads the int first, then the two strings, mirroring writeToParcel after the superclass
        // data.
        duration = parcel.readInt();
        target = parcel.readString();
        date = parcel.readString();
    }
}
