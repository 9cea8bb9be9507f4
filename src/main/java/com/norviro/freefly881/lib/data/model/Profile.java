/*
 * Holds one user profile, filled from one of three sources: a profile-lookup result, a login
 * result, or a database Cursor read through UserProvider's getters. It can also be rebuilt from a
 * Parcel. The profile-lookup constructor parses both id and country id from strings, falling back
 * to -1. The login constructor parses only id and takes country id as given. None of the three
 * source constructors sets password, which arrives only through setPassword or a Parcel.
 * writeToParcel and readFromParcel share one fixed field order, with booleans encoded as ints.
 */
package com.norviro.freefly881.lib.data.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norviro.freefly881.lib.data.gson.results.LoginResult;
import com.norviro.freefly881.lib.data.gson.results.ProfileResult;
import com.norviro.freefly881.lib.sqlite.UserProvider;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;

import java.io.Serializable;

/**
 * Java serialization uses the default form here, so every instance field, including password, is
 * written, while the static PROFILE_PROJECTION is not. With no declared serialVersionUID, the
 * stream id is derived from the class structure, so changing the fields changes that id and
 * earlier streams no longer match.
 */
public class Profile implements Parcelable, Serializable {

    /**
     * Twenty column names. password has no column, and the Cursor constructor likewise leaves
     * password null.
     */
    public static String[] PROFILE_PROJECTION = new String[]{
            "serverId",
            "number",
            "firstName",
            "lastName",
            "sign",
            "city",
            "myLink",
            "website",
            "occupation",
            "keywords",
            "aboutMe",
            "image",
            "email",
            "email_state",
            "state",
            "mobile",
            "mobile_state",
            "hide_state",
            "company",
            "country_id",
    };

    /**
     * Server id; -1 when the source string could not be parsed as an int.
     */
    private int id;
    private String number;
    private String firstName;
    private String lastName;
    private String mobilePhone;
    private boolean makeMobilePhonePublic;
    private String email;
    private boolean makeEmailPublic;
    /**
     * Filled from the result's hide-me value; toString prints it under the label hideMe.
     */
    private boolean hideInSearch;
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
     * No source constructor fills this; only setPassword or a Parcel sets it. Both toString and
     * writeToParcel include it.
     */
    private String password;
    private String image;
    private String sign;

    /**
     * Copies every field except password from the lookup result. The visibility flags go through
     * Boolean.valueOf.
     */
    public Profile(ProfileResult.Profile profileGson) {
        // Integer.parseInt throws NumberFormatException for null, empty, non-numeric or
        // out-of-range text. So "42" gives 42, while "", null or "12a" all give -1.
        try {
            this.id = Integer.parseInt(profileGson.getId());
        } catch (NumberFormatException e) {
            this.id = -1;
        }
        this.number = profileGson.getNumber();
        this.firstName = profileGson.getFirstName();
        this.lastName = profileGson.getLastName();
        this.mobilePhone = profileGson.getMobilePhone();
        this.makeMobilePhonePublic = Boolean.valueOf(profileGson.getMakeMobilePhonePublic());
        this.email = profileGson.getEmail();
        this.makeEmailPublic = Boolean.valueOf(profileGson.getMakeEmailPublic());
        this.hideInSearch = Boolean.valueOf(profileGson.getHideMe());
        try {
            // Same -1 fallback as the id, so a missing or malformed country id becomes -1 rather
            // than 0.
            this.countryId = Integer.parseInt(profileGson.getCountryId());
        } catch (NumberFormatException e) {
            this.countryId = -1;
        }
        this.state = profileGson.getState();
        this.city = profileGson.getCity();
        this.company = profileGson.getCompany();
        this.myLink = profileGson.getMyLink();
        this.website = profileGson.getWebsite();
        this.occupation = profileGson.getOccupation();
        this.keywords = profileGson.getKeywords();
        this.aboutMe = profileGson.getAboutMe();
        this.image = profileGson.getImage();
        this.sign = profileGson.getSign();
    }

    /**
     * Login variant: flags arrive as booleans and country id needs no parsing. Only id is parsed,
     * with the same -1 fallback, and a log line is written before and after the copy.
     */
    public Profile(LoginResult.Result.Profile profileGson) {
        DeveloperUtils.michaelLog("Profile creating");
        try {
            this.id = Integer.parseInt(profileGson.getId());
        } catch (NumberFormatException e) {
            this.id = -1;
        }
        this.number = profileGson.getNumber();
        this.firstName = profileGson.getFirstName();
        this.lastName = profileGson.getLastName();
        this.mobilePhone = profileGson.getMobilePhone();
        this.makeMobilePhonePublic = profileGson.isMakeMobilePhonePublic();
        this.email = profileGson.getEmail();
        this.makeEmailPublic = profileGson.isMakeEmailPublic();
        this.hideInSearch = profileGson.isHideMe();
        this.countryId = profileGson.getCountryId();
        this.state = profileGson.getState();
        this.city = profileGson.getCity();
        this.company = profileGson.getCompany();
        this.myLink = profileGson.getMyLink();
        this.website = profileGson.getWebsite();
        this.occupation = profileGson.getOccupation();
        this.keywords = profileGson.getKeywords();
        this.aboutMe = profileGson.getAboutMe();
        this.image = profileGson.getImage();
        this.sign = profileGson.getSign();
        DeveloperUtils.michaelLog("Profile created");
    }

    /**
     * Every value comes from a UserProvider getter on this cursor. password is not read and stays
     * null.
     */
    public Profile(Cursor cursor) {
        this.id = UserProvider.getServerId(cursor);
        this.number = UserProvider.getNumber(cursor);
        this.firstName = UserProvider.getFirstName(cursor);
        this.lastName = UserProvider.getLastName(cursor);
        this.mobilePhone = UserProvider.getMobilePhone(cursor);
        this.city = UserProvider.getCity(cursor);
        this.myLink = UserProvider.getMyLink(cursor);
        this.website = UserProvider.getWebsite(cursor);
        this.occupation = UserProvider.getOccupation(cursor);
        this.keywords = UserProvider.getKeywords(cursor);
        this.aboutMe = UserProvider.getAboutMe(cursor);
        this.image = UserProvider.getImage(cursor);
        this.sign = UserProvider.getSign(cursor);

        this.email = UserProvider.getEmail(cursor);
        this.company = UserProvider.getCompany(cursor);
        this.state = UserProvider.getState(cursor);
        this.makeMobilePhonePublic = UserProvider.isMakeMobilePublic(cursor);
        this.makeEmailPublic = UserProvider.isMakeEmailPublic(cursor);
        this.hideInSearch = UserProvider.isHideInSearch(cursor);
        this.countryId = UserProvider.getCountryId(cursor);
    }

    /**
     * CREATOR uses this constructor. The Parcel must come from writeToParcel so that the 21 reads
     * line up.
     */
    public Profile(Parcel in) {
        readFromParcel(in);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public boolean isMakeMobilePhonePublic() {
        return makeMobilePhonePublic;
    }

    public void setMakeMobilePhonePublic(boolean makeMobilePhonePublic) {
        this.makeMobilePhonePublic = makeMobilePhonePublic;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isMakeEmailPublic() {
        return makeEmailPublic;
    }

    public void setMakeEmailPublic(boolean makeEmailPublic) {
        this.makeEmailPublic = makeEmailPublic;
    }

    public boolean isHideInSearch() {
        return hideInSearch;
    }

    public void setHideInSearch(boolean hideInSearch) {
        this.hideInSearch = hideInSearch;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getMyLink() {
        return myLink;
    }

    public void setMyLink(String myLink) {
        this.myLink = myLink;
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

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Names take precedence whenever either one is non-null, even if the other is null. The first
     * letter of company is used only when both are null, and "" is returned when all three are
     * null or company is empty.
     */
    public String getAvatarName() {
        String avatarName = "";
        if (firstName != null || lastName != null) {
            // Both names are passed even when one of them is null; Util.getAvatarNameByCountry
            // receives them as they are.
            avatarName = Util.getAvatarNameByCountry(firstName, lastName);
        } else {
            if (!TextUtils.isEmpty(company))
                avatarName = String.valueOf(company.charAt(0)).toUpperCase();
        }
        return avatarName;
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        // Includes password. hideInSearch appears under the label hideMe, and null fields print as
        // null inside the quotes.
        return "Profile{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", mobilePhone='" + mobilePhone + '\'' +
                ", makeMobilePhonePublic=" + makeMobilePhonePublic +
                ", email='" + email + '\'' +
                ", makeEmailPublic=" + makeEmailPublic +
                ", hideMe=" + hideInSearch +
                ", countryId=" + countryId +
                ", state='" + state + '\'' +
                ", city='" + city + '\'' +
                ", company='" + company + '\'' +
                ", myLink='" + myLink + '\'' +
                ", website='" + website + '\'' +
                ", occupation='" + occupation + '\'' +
                ", keywords='" + keywords + '\'' +
                ", aboutMe='" + aboutMe + '\'' +
                ", password='" + password + '\'' +
                ", image='" + image + '\'' +
                ", sign='" + sign + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 21 values in a fixed order that readFromParcel replays. A Parcel has no field
        // names, so inserting, removing or reordering a line here without the same change there
        // shifts every later field.
        dest.writeInt(id);
        dest.writeString(number);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(mobilePhone);
        // Booleans are written with writeInt, as 1 for true and 0 for false.
        dest.writeInt(makeMobilePhonePublic ? 1 : 0);
        dest.writeString(email);
        dest.writeInt(makeEmailPublic ? 1 : 0);
        dest.writeInt(hideInSearch ? 1 : 0);
        dest.writeInt(countryId);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(company);
        dest.writeString(myLink);
        dest.writeString(website);
        dest.writeString(occupation);
        dest.writeString(keywords);
        dest.writeString(aboutMe);
        dest.writeString(password);
        dest.writeString(image);
        dest.writeString(sign);
    }

    /**
     * Private and reached only from the Parcel constructor; it mirrors writeToParcel read for
     * read.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        number = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        mobilePhone = in.readString();
        // Only 1 reads as true; any other int, such as 0 or 2, reads as false.
        makeMobilePhonePublic = in.readInt() == 1;
        email = in.readString();
        makeEmailPublic = in.readInt() == 1;
        hideInSearch = in.readInt() == 1;
        countryId = in.readInt();
        state = in.readString();
        city = in.readString();
        company = in.readString();
        myLink = in.readString();
        website = in.readString();
        occupation = in.readString();
        keywords = in.readString();
        aboutMe = in.readString();
        password = in.readString();
        image = in.readString();
        sign = in.readString();
    }

    /**
     * Android finds this public static CREATOR field by reflection to rebuild Profile objects from
     * a Parcel.
     */
    public static final Parcelable.Creator<Profile> CREATOR
            = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            // Allocates an array whose slots all start null.
            return new Profile[size];
        }
    };
}
