/*
 * Carries a user's editable personal details (names, location, contact data with visibility flags,
 * password, descriptive text and a social-network block) between Android components through a
 * Parcel. An instance can be built empty and filled through setters, or built with the
 * sixteen-argument constructor. CREATOR rebuilds one by calling the Parcel constructor, which runs
 * readFromParcel. writeToParcel and readFromParcel walk the fields in one shared order, so
 * together they form a single format that must change in step. No field is validated or defaulted
 * beyond Java's nulls and zeros.
 */
package com.norviro.freefly881.lib.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.SocialNetwork;

public class PersonalData implements Parcelable {

    private String firstName;
    private String lastName;
    private int countryId;
    private String state;
    private String city;
    private String company;
    private String myLink;
    private String email;
    /**
     * Visibility flags are ints passed through unchanged, with no range check. isMakeEmailPublic
     * and isMakeMobilePhonePublic return the int itself, not a boolean.
     */
    private int makeEmailPublic;
    private String mobilePhone;
    private int makeMobilePhonePublic;
    /**
     * Only setPassword or a Parcel sets this. Neither constructor that takes field arguments
     * assigns it.
     */
    private String password;
    private String aboutMe;
    private String website;
    private String occupation;
    private String keywords;

    /**
     * Only setSocialNetwork or readFromParcel assigns this, so it stays null after the no-argument
     * or sixteen-argument constructor.
     */
    private SocialNetwork socialNetwork;
    private String number;


    /**
     * Leaves every reference field null and every int 0 until the setters fill them.
     */
    public PersonalData() {

    }

    /**
     * Parameter order differs from field order: website sits between myLink and email, and
     * occupation and keywords come before aboutMe. Most parameters are Strings, so swapped
     * arguments still compile. password and socialNetwork are not parameters and stay null.
     */
    public PersonalData(String firstName, String lastName, int countryId, String state, String city, String company, String myLink, String website, String email, int makeEmailPublic, String mobilePhone, int makeMobilePhonePublic, String occupation, String keywords, String aboutMe, String number) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.countryId = countryId;
        this.state = state;
        this.city = city;
        this.company = company;
        this.myLink = myLink;
        this.website = website;
        this.email = email;
        this.makeEmailPublic = makeEmailPublic;
        this.mobilePhone = mobilePhone;
        this.makeMobilePhonePublic = makeMobilePhonePublic;
        this.aboutMe = aboutMe;
        this.occupation = occupation;
        this.keywords = keywords;
        this.number = number;
    }

    /**
     * CREATOR uses this constructor. The Parcel must have been written by writeToParcel so that
     * the reads line up.
     */
    public PersonalData(Parcel parcel) {
        readFromParcel(parcel);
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

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMakeEmailPublic(int makeEmailPublic) {
        this.makeEmailPublic = makeEmailPublic;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setMakeMobilePhonePublic(int makeMobilePhonePublic) {
        this.makeMobilePhonePublic = makeMobilePhonePublic;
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

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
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

    public String getEmail() {
        return email;
    }

    public int isMakeEmailPublic() {
        return makeEmailPublic;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public int isMakeMobilePhonePublic() {
        return makeMobilePhonePublic;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getNumber() {
        return number;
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

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSocialNetwork(SocialNetwork network){
        socialNetwork = network;
    }

    public SocialNetwork getSocialNetwork(){
        return socialNetwork;
    }

    @Override
    public String toString() {
        // Null fields print as "null", and socialNetwork prints through its own toString. The
        // output includes password, omits number and labels state as stateId.
        final StringBuilder stb = new StringBuilder("Personal data{")
                .append("firstName: ")
                .append(firstName)
                .append("lastName: ")
                .append(lastName)
                .append("countryId: ")
                .append(countryId)

                .append("stateId: ")
                .append(state)
                .append("city: ")
                .append(city)
                .append("company: ")
                .append(company)
                .append("website: ")
                .append(website)
                .append("myLink: ")
                .append(myLink)

                .append("email: ")
                .append(email)
                .append("makeEmailPublic: ")
                .append(makeEmailPublic)
                .append("mobilePhone: ")
                .append(mobilePhone)
                .append("makeMobilePhonePublic: ")
                .append(makeMobilePhonePublic)

                .append("password: ")
                .append(password)
                .append("occupation: ")
                .append(occupation)
                .append("keywords: ")
                .append(keywords)
                .append("aboutMe: ")
                .append(aboutMe)
                .append("socialNetworkInfo: ")
                .append(socialNetwork);

        return stb.toString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes 17 String or int values and then the social-network block. readFromParcel must
        // read them back in exactly this order, because a Parcel carries no field names and one
        // shifted read misaligns every later field.
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeInt(countryId);
        parcel.writeString(state);
        parcel.writeString(city);
        parcel.writeString(company);
        parcel.writeString(myLink);
        parcel.writeString(website);

        parcel.writeString(email);
        parcel.writeInt(makeEmailPublic);
        parcel.writeString(mobilePhone);
        parcel.writeInt(makeMobilePhonePublic);

        parcel.writeString(password);
        parcel.writeString(occupation);
        parcel.writeString(keywords);
        parcel.writeString(aboutMe);
        parcel.writeString(number);

        // writeParcelable records the object's class name before its contents and forwards the
        // flags, which is why the reader needs a class loader.
        parcel.writeParcelable(socialNetwork, i);
    }

    /**
     * Private and reached only through the Parcel constructor; it mirrors writeToParcel read for
     * read.
     */
    private void readFromParcel(Parcel parcel){
        firstName = parcel.readString();
        lastName = parcel.readString();
        countryId = parcel.readInt();
        state = parcel.readString();
        city = parcel.readString();
        company = parcel.readString();
        myLink = parcel.readString();
        website = parcel.readString();

        email = parcel.readString();
        makeEmailPublic = parcel.readInt();
        mobilePhone = parcel.readString();
        makeMobilePhonePublic = parcel.readInt();

        password = parcel.readString();
        occupation = parcel.readString();
        keywords = parcel.readString();
        aboutMe = parcel.readString();
        number = parcel.readString();

        // Resolves the class name recorded by writeParcelable using the loader that loaded
        // SocialNetwork.
        socialNetwork = parcel.readParcelable(SocialNetwork.class.getClassLoader());
    }

    /**
     * Android looks up this public static field named CREATOR by reflection when rebuilding
     * PersonalData from a Parcel, so its name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<PersonalData> CREATOR = new Parcelable.Creator<PersonalData>() {
        @Override
        public PersonalData createFromParcel(Parcel parcel) {
            return new PersonalData(parcel);
        }

        @Override
        public PersonalData[] newArray(int i) {
            // Only allocates the array; every slot starts null.
            return new PersonalData[i];
        }
    };
}
