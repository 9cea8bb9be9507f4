/*
 * Response envelope whose result holds an array of number strings from the JSON key "numbers";
 * toString prints that array, or "null" when it is absent.
 */
package com.norviro.freefly881.lib.data.gson.results;

import java.util.Arrays;

public class NumbersResult extends GsonResult<NumbersResult.Numbers> {

    public class Numbers {
        private String[] numbers;

        @Override
        public String toString() {
            return Arrays.toString(numbers);
        }

        public String[] getNumbers() {
            return numbers;
        }

    }

}
