/*
 * Plain value holder whose number field is written under the JSON key target through
 * SerializedName, while length keeps its field name. All three values are strings built by the
 * caller, so nothing is formatted here; toString uses the JSON key names.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import com.google.gson.annotations.SerializedName;

/**
 * The "input" part of a scheduled voice mail upload, serialized as {"length": ..., "delivery_date":
 * ..., "target": ...}. length is whole seconds as a string, and the date uses
 * yyyy-MM-dd'T'HH:mm:ssZ.
 */
public class FfGson {

    private String length;
    @SerializedName("delivery_date")
    private String deliveryDate;
    @SerializedName("target")
    private String number;

    public FfGson(String length, String deliveryDate, String number) {
        this.length = length;
        this.deliveryDate = deliveryDate;
        this.number = number;
    }

    @Override
    public String toString() {
        return "FfGson{ length:" + length + ", delivery_date:" + deliveryDate +
                ", target:" + number + "}";
    }
}
