/*
 * Holds both array references as passed. toString prints each through Arrays.toString, so a null
 * array appears as null in the log.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import java.util.Arrays;

/**
 * Request body serialized as {"numbers": [...], "emails": [...]}, the same keys as
 * Emails3NumbersResult. A null array is left out.
 */
public class Numbers3Emails {

    private String[] numbers;
    private String[] emails;

    public Numbers3Emails(String[] numbers, String[] emails) {
        this.numbers = numbers;
        this.emails = emails;
    }

    @Override
    public String toString() {
        return "Numbers3Emails{ numbers:" + Arrays.toString(numbers) +
                ", emails:" + Arrays.toString(emails) + "}";
    }
}
