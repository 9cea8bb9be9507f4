/*
 * Holds the array reference as passed; toString prints it through Arrays.toString, which shows
 * null for a null array.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import java.util.Arrays;

/**
 * Request body carrying a number list, serialized as {"numbers": [...]}.
 */
public class Numbers {

    private String[] numbers;

    public Numbers(String[] numbers) {
        this.numbers = numbers;
    }

    @Override
    public String toString() {
        return "Numbers{ numbers:" + Arrays.toString(numbers) + "}";
    }
}
