/*
 * Logs in through a social network at auth/social_network_authenticate. It sends a
 * SocialNetworkAuthenticate built from a SocialNetwork and the device id. It returns the same
 * LoginResult.Result type as the password login. parseResponse borrows LoginRequest's error check,
 * so errors from both login paths come out the same way, including NotActivateException. The
 * SocialNetwork is parceled as a nested Parcelable, followed by the udid.
 */
package com.norviro.freefly881.lib.net.requests.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.SocialNetwork;
import com.norviro.freefly881.lib.data.gson.requests.SocialNetworkAuthenticate;
import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;

import java.io.Reader;

public class SocialNetworkAuthenticateRequest extends BaseRequest<LoginResult.Result> {
    /**
     * network is kept as a Parcelable object, not as separate fields, so it is parceled in one
     * step.
     */
    private SocialNetwork network;
    private String udid;

    public SocialNetworkAuthenticateRequest(SocialNetwork network, String udid) {
        super("auth/social_network_authenticate");
        this.network = network;
        this.udid = udid;
    }

    public SocialNetworkAuthenticateRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // Both stored values are combined into one body object at send time, so the Parcel only
        // needs to hold the parts.
        SocialNetworkAuthenticate n = new SocialNetworkAuthenticate(network, udid);
        return getStringByJson(n);
    }

    @Override
    protected LoginResult.Result parseResponse(Reader response) throws ServerException {
        Gson gson = new Gson();
        LoginResult result = gson.fromJson(response, LoginResult.class);
        // LoginRequest's check, so an account not activated yet (code 15) gives a
        // NotActivateException here too.
        new LoginRequest(null, null, udid).checkForExeptions(result);
        // The borrowed check reads only the parsed result. The null login name and password given
        // to the temporary LoginRequest therefore have no effect on it.
        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // This is the same text as LoginRequest's mock reply, so both login paths produce an
        // identical mock result.
        return "{\"result\":{\"auth\":\"a5874f6dce99aa8d92a3f05e2f32cf57\",\"profile\":{\"id\":\"181\",\"status\":\"1\",\"number\":\"882400000000001\",\"firstName\":\"Sam\",\"lastName\":\"Doe\",\"mobilePhone\":\"0500000001\",\"makeMobilePhonePublic\":true,\"email\":\"user1@mail.example\",\"makeEmailPublic\":true,\"countryId\":1,\"state\":\"1\",\"city\":\"NewYork\",\"company\":\"Example Corp\",\"gender\":1,\"aboutMe\":\"TEXT\",\"image\":null,\"password\":null}},\"sessionToken\":\"1f3870be274f6c49b3e31a0c6728957f\",\"error\":null}";
    }

    public static final Parcelable.Creator<SocialNetworkAuthenticateRequest> CREATOR = new Parcelable.Creator<SocialNetworkAuthenticateRequest>() {
        public SocialNetworkAuthenticateRequest createFromParcel(Parcel in) {
            return new SocialNetworkAuthenticateRequest(in);
        }

        public SocialNetworkAuthenticateRequest[] newArray(int size) {
            return new SocialNetworkAuthenticateRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // writeParcelable requires SocialNetwork to be Parcelable. The udid must stay second, to
        // match readFromParcel.
        parcel.writeParcelable(network, i);
        parcel.writeString(udid);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // SocialNetwork's class loader lets the Parcel instantiate the nested object when reading
        // it back.
        network = parcel.readParcelable(SocialNetwork.class.getClassLoader());
        udid = parcel.readString();
    }
}
