/*
 * Response envelope whose result holds the blocked numbers from the JSON array "black_list";
 * toString prints that array, or "null" when it is absent.
 */
package com.norviro.freefly881.lib.data.gson.results;

import java.util.Arrays;

public class BlackListResult extends GsonResult<BlackListResult.BlackList> {

    public class BlackList {
        private String[] black_list;

        @Override
        public String toString() {
            return Arrays.toString(black_list);
        }

        public String[] getBlackList() {
            return black_list;
        }
    }

}
