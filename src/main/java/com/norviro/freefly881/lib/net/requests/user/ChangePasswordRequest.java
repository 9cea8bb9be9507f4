/*
 * Builds the request that changes the current password through the "user/update_password" path.
 * The old and new passwords are stored, then wrapped by getInputJsonString in a ChangePassword
 * object. That object is serialized through getStringByJson. parseResponse returns the string
 * result of a GsonResultString reply. Both passwords travel through a Parcel after the superclass
 * data.
 */
package com.norviro.freefly881.lib.net.requests.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.ChangePassword;
import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class ChangePasswordRequest extends BaseRequest<String> {

    public final static Parcelable.Creator<ChangePasswordRequest> CREATOR = new Parcelable.Creator<ChangePasswordRequest>() {
        @Override
        public ChangePasswordRequest createFromParcel(Parcel in) {
            return new ChangePasswordRequest(in);
        }

        @Override
        public ChangePasswordRequest[] newArray(int size) {
            return new ChangePasswordRequest[size];
        }
    };

    private String oldPassword;

    private String newPassword;

    public ChangePasswordRequest(String oldPassword, String newPassword) {
        super("user/update_password");
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    public ChangePasswordRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // ChangePassword takes the old password first and the new one second; swapping them would
        // send them in the wrong roles.
        ChangePassword obj = new ChangePassword(oldPassword, newPassword);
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
        // Parsed as a GsonResultString, this text yields a null result, so parseResponse returns
        // null.
        return "{\"result\":null," +
                "\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\"," +
                "\"error\":null}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The write order is oldPassword then newPassword, and readFromParcel reads them back in
        // this same order.
        parcel.writeString(oldPassword);
        parcel.writeString(newPassword);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        // The superclass data comes first, as writeToParcel wrote it; changing the order would
        // give each field the wrong value.
        super.readFromParcel(parcel);
        oldPassword = parcel.readString();
        newPassword = parcel.readString();
    }
}
