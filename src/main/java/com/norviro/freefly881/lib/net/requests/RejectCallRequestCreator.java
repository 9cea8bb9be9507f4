/*
 * Lets the Parcelable machinery rebuild RejectCallRequest objects through their Parcel constructor
 * and create typed arrays of them.
 */
package com.norviro.freefly881.lib.net.requests;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for RejectCallRequest, kept as its own class instead of an anonymous one.
 */
public class RejectCallRequestCreator implements Parcelable.Creator<RejectCallRequest> {

    @Override
    public RejectCallRequest createFromParcel(Parcel in) {
        return new RejectCallRequest(in);
    }

    @Override
    public RejectCallRequest[] newArray(int size) {
        return new RejectCallRequest[size];
    }
}
