/*
 * Gson request body pairing a scheduled voice mail name with a delivery date. deliveryDate is
 * renamed to delivery_date by SerializedName, while name keeps its field name.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Serialized as {"name": ..., "delivery_date": ...}, the key ScheduledVoiceMailResult reads.
 */
public class ScheduledVMNameDate {

    private String name;
    @SerializedName("delivery_date")
    private String deliveryDate;

    public ScheduledVMNameDate(String name, String deliveryDate) {
        this.name = name;
        this.deliveryDate = deliveryDate;
    }

    @Override
    public String toString() {
        return "ScheduledVMNameDate{ name:" + name + ", delivery_date:" + deliveryDate + "}";
    }
}
