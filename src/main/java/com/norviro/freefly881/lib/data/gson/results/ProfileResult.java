/*
 * Response envelope carrying one user profile. Gson maps each JSON key onto the field of the same
 * name, so renaming a field changes which key it reads. Every field is kept as a string exactly as
 * sent, including the ids and the public or hidden flags, so callers must parse them. A key
 * missing from the response leaves its field null.
 */
package com.norviro.freefly881.lib.data.gson.results;

public class ProfileResult extends GsonResult<ProfileResult.Profile> {

    public class Profile {
        private String id;
        private String status;
        private String number;
        private String firstName;
        private String lastName;
        private String mobilePhone;
        /**
         * The visibility flags arrive as text, while UpdateProfile sends them as booleans, so
         * callers must convert these strings themselves before reusing them in an update.
         */
        private String makeMobilePhonePublic;
        private String email;
        private String makeEmailPublic;
        private String hideMe;
        private String countryId;
        private String state;
        private String city;
        private String company;
        private String myLink;
        private String aboutMe;
        private String image;
        /**
         * UpdateProfile writes its status text under the key "sign", which is the key this field
         * reads; the separate status field reads the key "status".
         */
        private String sign;
        private String website;
        private String occupation;
        private String keywords;

        public String getId() {
            return id;
        }

        public String getStatus() {
            return status;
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

        public String getMakeMobilePhonePublic() {
            return makeMobilePhonePublic;
        }

        public String getEmail() {
            return email;
        }

        public String getMakeEmailPublic() {
            return makeEmailPublic;
        }

        public String getHideMe() {
            return hideMe;
        }

        public String getCountryId() {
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

        public String getAboutMe() {
            return aboutMe;
        }

        public String getImage() {
            return image;
        }

        public String getSign() {
            return sign;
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

    }

}
