/*
 * Response envelope whose result lists countries, each with a name, id, code, phone code and its
 * states, all kept as strings as Gson read them.
 */
package com.norviro.freefly881.lib.data.gson.results;

import com.google.gson.annotations.SerializedName;

public class CountiesResult extends GsonResult<CountiesResult.Countries> {

    public class Countries {
        private Country[] countries;

        public Country[] getCountries() {
            return countries;
        }

        /**
         * toString returns only the name, so anything that renders a Country through toString
         * shows just the country name.
         */
        public class Country {
            private String name;
            private String id;
            private String code;
            /**
             * Read from the JSON key "phone_code".
             */
            @SerializedName("phone_code")
            private String phoneCode;
            private String[] states;

            @Override
            public String toString() {
                return name;
            }

            public String getName() {
                return name;
            }

            public String getId() {
                return id;
            }

            public String[] getStates() {
                return states;
            }

            public String getCode() {
                return code;
            }

            public String getPhoneCode() {
                return phoneCode;
            }
        }
    }

}
