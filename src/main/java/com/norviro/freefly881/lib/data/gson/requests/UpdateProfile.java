/*
 * Request body for a profile update, serialized by Gson field by field. It can be filled from a
 * stored PersonalData, which supplies most fields, or field by field through setters after the
 * empty constructor. The two ways can be combined, since a setter overwrites whatever the
 * constructor copied.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import com.norviro.freefly881.lib.data.model.PersonalData;
import com.google.gson.annotations.SerializedName;

public class UpdateProfile {

    private String firstName;
    private String lastName;
    private boolean makeEmailPublic;
    private boolean makeMobilePhonePublic;
    private boolean hideMe;
    private int countryId;
    private String state;
    private String city;
    private String company;
    private String website;
    private String myLink;
    private String occupation;
    private String keywords;
    private String aboutMe;
    /**
     * The status text goes out under the JSON key "sign", not "status".
     */
    @SerializedName("sign")
    private String status;

    /**
     * Leaves every string null, every flag false and countryId 0 until the matching setter is
     * called.
     */
    public UpdateProfile() {
    }

    /**
     * Copies the PersonalData fields except hideMe and status, which stay false and null until
     * setHideMe or setStatus is called.
     */
    public UpdateProfile(PersonalData personalData) {
        firstName = personalData.getFirstName();
        lastName = personalData.getLastName();
        countryId = personalData.getCountryId();
        state = personalData.getState();
        city = personalData.getCity();
        company = personalData.getCompany();
        myLink = personalData.getMyLink();
        website = personalData.getWebsite();
        // PersonalData keeps the visibility flags as integers, and any nonzero value becomes true,
        // so 1 maps to true and 0 to false.
        makeEmailPublic = (personalData.isMakeEmailPublic() != 0);
        makeMobilePhonePublic = (personalData.isMakeMobilePhonePublic() != 0);
        occupation = personalData.getOccupation();
        keywords = personalData.getKeywords();
        aboutMe = personalData.getAboutMe();
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setMyLink(String myLink) {
        this.myLink = myLink;
    }

    public void setMakeMobilePhonePublic(boolean makeMobilePhonePublic) {
        this.makeMobilePhonePublic = makeMobilePhonePublic;
    }

    public void setMakeEmailPublic(boolean makeEmailPublic) {
        this.makeEmailPublic = makeEmailPublic;
    }

    public void setHideMe(boolean hideMe) {
        this.hideMe = hideMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    @Override
    public String toString() {
        return "UpdateProfile{" +
                "//TODO SET" +
                '}';
    }

}
