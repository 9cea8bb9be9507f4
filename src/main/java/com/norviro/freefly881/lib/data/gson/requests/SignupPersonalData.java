/*
 * Flattens a PersonalData into a Gson request body, copying each value once at construction, so
 * later changes to the PersonalData are not seen. The two visibility flags are converted from
 * PersonalData's numeric form to booleans. The registration type and the device id come from the
 * caller instead.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import com.norviro.freefly881.lib.data.model.PersonalData;
import com.google.gson.annotations.SerializedName;

/**
 * Request body for registration and its validation. Every PersonalData field is copied to the key
 * of the same name. type is 1 for business, 2 for individual and 3 for social. The device id goes
 * out as "uuid", and social_network is left out when there is none, since Gson skips nulls.
 */
public class SignupPersonalData {

    private String firstName;
    private String lastName;
    private String email;
    private String mobilePhone;
    private String password;
    private String number;
    private int countryId;
    private String state;
    private String city;
    private String company;
    private String myLink;
    private String website;
    private String occupation;
    private String keywords;
    private String aboutMe;
    private boolean makeEmailPublic;
    private boolean makeMobilePhonePublic;
    private int type;
    @SerializedName("uuid")
    private String udid;
    @SerializedName("social_network")
    private SocialNetwork socialNetwork;

    /**
     * pData must be non-null, since every getter is called on it.
     */
    public SignupPersonalData(PersonalData pData, int type, String udid) {
        firstName = pData.getFirstName();
        lastName = pData.getLastName();
        email = pData.getEmail();
        mobilePhone = pData.getMobilePhone();
        password = pData.getPassword();
        number = pData.getNumber();
        countryId = pData.getCountryId();
        state = pData.getState();
        city = pData.getCity();
        company = pData.getCompany();
        myLink = pData.getMyLink();
        website = pData.getWebsite();
        occupation = pData.getOccupation();
        keywords = pData.getKeywords();
        aboutMe = pData.getAboutMe();
        // The stored flags are numeric, so any non-zero value becomes true.
        makeEmailPublic = (pData.isMakeEmailPublic() != 0);
        // For example, a stored value of 2 gives true, and 0 gives false.
        makeMobilePhonePublic = (pData.isMakeMobilePhonePublic() != 0);
        socialNetwork = pData.getSocialNetwork();
        this.type = type;
        this.udid = udid;
    }

    @Override
    public String toString() {
        // Only number, email, type and social_network are printed, so the password and the other
        // personal fields stay out of logs; social_network is shown through
        // SocialNetwork.toString.
        return "SignupPersonalData{ number:" + number + ", email:" + email + ", type:" + type +
                ", social_network:" + socialNetwork + "}";
    }
}
