/*
 * Carries a social sign-in type code and an access token, both as part of a Gson body and as a
 * Parcelable that can travel in an Intent or Bundle.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Social network type and access token, serialized as {"type": int, "access_token": ...}. The type
 * is a SocialNetworkType code. CREATOR is static, so Gson does not serialize it.
 */
public class SocialNetwork implements Parcelable {

    private int type;
    /**
     * The field name itself is the JSON key, so renaming the field changes what is sent.
     */
    private String access_token;

    public SocialNetwork(int type, String access_token) {
        this.type = type;
        this.access_token = access_token;
    }

    /**
     * Used by CREATOR to rebuild an instance from a parcel.
     */
    public SocialNetwork(Parcel parcel) {
        type = parcel.readInt();
        access_token = parcel.readString();
    }

    public int getType() {
        return type;
    }

    public String getAccess_token() {
        return access_token;
    }

    @Override
    public String toString() {
        // The token is printed in full wherever this object is logged, including through
        // SignupPersonalData.toString.
        return "SocialNetwork{ type:" + type + ", access_token:" + access_token + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Type first, then token. The Parcel constructor reads them in the same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
        parcel.writeString(access_token);
    }

    /**
     * Lets parcel readers rebuild instances, and newArray supports typed arrays.
     */
    public static final Parcelable.Creator<SocialNetwork> CREATOR = new Parcelable.Creator<SocialNetwork>() {
        @Override
        public SocialNetwork createFromParcel(Parcel parcel) {
            return new SocialNetwork(parcel);
        }

        @Override
        public SocialNetwork[] newArray(int size) {
            return new SocialNetwork[size];
        }
    };
}
