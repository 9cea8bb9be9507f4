/*
 * Logs in at auth/authenticate with a number, a password and a device id, and returns the
 * LoginResult.Result from the reply. getInputJsonString wraps the three fields in a Login object
 * for JSON. parseResponse reads a LoginResult and runs this class's own error check before
 * returning the result. That check turns an account that is not activated into a
 * NotActivateException carrying contact details, and turns any other error into a plain
 * ServerException. The three fields also travel through a Parcel, written and read in the same
 * order after the base class's state.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.Login;
import com.norviro.freefly881.lib.data.gson.results.GsonResult;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.norviro.freefly881.lib.utils.types.ErrorCode;
import com.google.gson.Gson;

import java.io.Reader;

public class LoginRequest extends BaseRequest<LoginResult.Result> {
    /**
     * loginName holds the constructor's number argument; it is sent as the login name.
     */
    private String loginName, password, udid;

    public LoginRequest(String number, String password, String udid) {
        super("auth/authenticate");
        loginName = number;
        this.password = password;
        this.udid = udid;
    }

    public LoginRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        Login obj = new Login(loginName, password, udid);

        return getStringByJson(obj);
    }

    @Override
    protected LoginResult.Result parseResponse(Reader response) throws ServerException {
        Gson gson = new Gson();
        LoginResult result = gson.fromJson(response, LoginResult.class);
        // The argument is a LoginResult, so this call resolves to the LoginResult overload
        // declared below.
        checkForExeptions(result);
        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        return "{\"result\":{\"auth\":\"a5874f6dce99aa8d92a3f05e2f32cf57\",\"profile\":{\"id\":\"181\",\"status\":\"1\",\"number\":\"882400000000001\",\"firstName\":\"Sam\",\"lastName\":\"Doe\",\"mobilePhone\":\"0500000001\",\"makeMobilePhonePublic\":true,\"email\":\"user1@mail.example\",\"makeEmailPublic\":true,\"countryId\":1,\"state\":\"1\",\"city\":\"NewYork\",\"company\":\"Example Corp\",\"gender\":1,\"aboutMe\":\"TEXT\",\"image\":null,\"password\":null}},\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"error\":null}";
    }

    public static final Parcelable.Creator<LoginRequest> CREATOR = new Parcelable.Creator<LoginRequest>() {
        public LoginRequest createFromParcel(Parcel in) {
            return new LoginRequest(in);
        }

        public LoginRequest[] newArray(int size) {
            return new LoginRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The order is loginName, password, udid. All three are strings, so if readFromParcel used
        // a different order the values would be exchanged without any error.
        parcel.writeString(loginName);
        parcel.writeString(password);
        parcel.writeString(udid);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        loginName = parcel.readString();
        password = parcel.readString();
        udid = parcel.readString();
    }

    /**
     * A null errors array means success, and nothing is thrown. Otherwise only errors[0] decides
     * the outcome. For NOT_ACTIVATE_ACCOUNT, the email, mobile phone and type come from
     * result.getResult(), while the number comes from the top-level result.
     */
    protected void checkForExeptions(LoginResult result) throws ServerException {
        GsonResult.MyError[] errors = result.getErrors();
        if (errors != null) {
            if (errors[0].getCode() != ErrorCode.NOT_ACTIVATE_ACCOUNT) {
                throw new ServerException(errors[0].toString(), errors[0].getCode(),
                        errors[0].getMessage());
            } else {
                throw new NotActivateException(errors[0].toString(), errors[0].getCode(),
                        errors[0].getMessage(), result.getResult().getEmail(), result.getResult()
                        .getMobilePhone(), result.getNumber(), result.getResult().getType());
            }
        }
    }

    /**
     * Bundles the email, the mobile phone, the number and an int account type with the usual code
     * and messages, so a catcher gets them together with the error.
     */
    public class NotActivateException extends ServerException {
        private String email, mobilePhone, number;
        private int type;

        public NotActivateException(String detailMessage, int code, String normalizeMessage,
                                    String email, String mobilePhone, String number, String stringType) {
            super(detailMessage, code, normalizeMessage);
            this.email = email;
            this.mobilePhone = mobilePhone;
            this.number = number;
            // The type string maps as follows: "business" gives 1, "individual" gives 2, and any
            // other string gives 3. For example, "company" becomes 3.
            if (stringType.equals("business")) {
                type = 1;
            } else if (stringType.equals("individual")) {
                type = 2;
            } else {
                type = 3;
            }
        }

        public String getEmail() {
            return email;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getNumber() {
            return number;
        }

        public int getType() {
            return type;
        }
    }

}
