/*
 * Gson result for sign-in style replies, built on GsonResult with Result as its payload type.
 * Callers read getNumber and the Result getters according to which reply arrived. Keys a reply
 * lacks leave their fields null, false or 0. Result and its nested Profile are Serializable, so
 * the whole payload can be put into a Bundle.
 */
package com.norviro.freefly881.lib.data.gson.results;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of authenticate, register, activate and social sign-in. On success the result carries the
 * session token and the profile. For error code 15 (not activated) the result carries email,
 * mobilePhone and type instead, and the number sits at the top level next to "errors".
 */
public class LoginResult extends GsonResult<LoginResult.Result> {

    /**
     * A top-level key beside the payload; null when the reply does not carry it.
     */
    private String number;

    public String getNumber() {
        return number;
    }

    /**
     * Static, so it can be Serializable on its own: it travels as the request result in a Bundle.
     */
    public static class Result implements Serializable {
        /**
         * The JSON key is "auth": renaming the field leaves the key unchanged, while removing the
         * annotation would change it.
         */
        @SerializedName("auth")
        private String authToken;
        /**
         * Null in replies that carry no profile object.
         */
        private Profile profile;
        private String email;
        private String mobilePhone;
        /**
         * "business", "individual" or "social".
         */
        private String type;

        public String getAuthToken() {
            return authToken;
        }

        public Profile getProfile() {
            return profile;
        }

        public String getEmail() {
            return email;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getType() {
            return type;
        }

        /**
         * Unlike ProfileResult.Profile, the flags are JSON booleans and countryId is an int here.
         * id stays a string, as received.
         */
        public static class Profile implements Serializable {
            private String id;
            private String number;
            private String firstName;
            private String lastName;
            private String mobilePhone;
            /**
             * A missing key leaves these booleans false, so an absent flag reads as not public.
             */
            private boolean makeMobilePhonePublic;
            private String email;
            private boolean makeEmailPublic;
            private boolean hideMe;
            /**
             * countryId is a primitive int, so a missing value reads as 0.
             */
            private int countryId;
            private String state;
            private String city;
            private String company;
            private String myLink;
            private String website;
            private String occupation;
            private String keywords;
            private String aboutMe;
            /**
             * image and sign are kept exactly as the strings received; nothing is parsed here.
             */
            private String image;
            private String sign;
            /**
             * Serialized along with the rest of Profile, so a Bundle holding the result also holds
             * this value.
             */
            private String password;

            public String getId() {
                return id;
            }

            public String getNumber() {
                return number;
            }

            public String getFirstName() {
                return firstName;
            }

            public String getLastName() {
                return lastName;
            }

            public String getMobilePhone() {
                return mobilePhone;
            }

            public boolean isMakeMobilePhonePublic() {
                return makeMobilePhonePublic;
            }

            public String getEmail() {
                return email;
            }

            public boolean isMakeEmailPublic() {
                return makeEmailPublic;
            }

            public boolean isHideMe() {
                return hideMe;
            }

            public int getCountryId() {
                return countryId;
            }

            public String getState() {
                return state;
            }

            public String getCity() {
                return city;
            }

            public String getCompany() {
                return company;
            }

            public String getMyLink() {
                return myLink;
            }

            public String getWebsite() {
                return website;
            }

            public String getOccupation() {
                return occupation;
            }

            public String getKeywords() {
                return keywords;
            }

            public String getAboutMe() {
                return aboutMe;
            }

            public String getImage() {
                return image;
            }

            public String getSign() {
                return sign;
            }

            public String getPassword() {
                return password;
            }
        }
    }

}
