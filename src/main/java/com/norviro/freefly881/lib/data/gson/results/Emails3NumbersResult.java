/*
 * Response envelope whose result carries an array of emails and an array of numbers; the inner
 * holder is marked Serializable.
 */
package com.norviro.freefly881.lib.data.gson.results;

import java.io.Serializable;

public class Emails3NumbersResult extends GsonResult<Emails3NumbersResult.Emails3Numbers> {

    public class Emails3Numbers implements Serializable {
        private String[] emails;
        private String[] numbers;

        public String[] getEmails() {
            return emails;
        }

        public String[] getNumbers() {
            return numbers;
        }
    }

}
