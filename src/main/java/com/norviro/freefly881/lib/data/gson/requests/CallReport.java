/*
 * Gson request body reporting one finished call; its three fields map to JSON keys of the same
 * name, and toString repeats every value.
 */
package com.norviro.freefly881.lib.data.gson.requests;

/**
 * Serialized as {"duration": int, "target": ..., "date": ...}. duration is in seconds and target is
 * the dialled number.
 */
public class CallReport {

    private int duration;
    private String target;
    private String date;

    public CallReport(int duration, String target, String date) {
        this.duration = duration;
        this.target = target;
        this.date = date;
    }

    @Override
    public String toString() {
        return "CallReport{ duration:" + duration + ", target:" + target + ", date:" + date + "}";
    }
}
