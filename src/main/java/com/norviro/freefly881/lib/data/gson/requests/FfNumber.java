/*
 * Wraps a single number for a request body; toString prints it under the same key name.
 */
package com.norviro.freefly881.lib.data.gson.requests;

/**
 * Request body carrying one number, serialized as {"number": ...}. The number is sent as given.
 */
public class FfNumber {

    private String number;

    public FfNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "FfNumber{ number:" + number + "}";
    }
}
