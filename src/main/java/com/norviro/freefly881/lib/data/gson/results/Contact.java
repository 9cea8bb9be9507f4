/*
 * Gson result for one contact, with display helpers derived from its name fields. getName and
 * getAvatarName both prefer the two names, then either one alone, then the server's name; getName
 * falls back further to the number. The two-name case goes to Util's country-aware formatters.
 * Parceling writes all seventeen string fields in one fixed order that readFromParcel repeats, and
 * image is the only field with a setter.
 */
package com.norviro.freefly881.lib.data.gson.results;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norviro.freefly881.lib.utils.Util;

import java.io.Serializable;

/**
 * One contact as the server returns it from contacts/get, contacts/search and contacts/send_invite.
 * Every value is a string, countryId included. email and mobilePhone may hold the literal "hidden".
 * It is Parcelable for the details screen and Serializable for result bundles.
 */
public class Contact implements Parcelable, Serializable {

    private String id;
    private String number;
    private String firstName;
    private String lastName;
    private String name;
    private String email;
    private String mobilePhone;
    private String countryId;
    private String state;
    private String city;
    private String company;
    private String myLink;
    private String website;
    private String occupation;
    private String aboutMe;
    private String image;
    private String sign;

    /**
     * Used by Gson.
     */
    public Contact() {
    }

    /**
     * Used by CREATOR; fills every field through readFromParcel.
     */
    public Contact(Parcel parcel) {
        readFromParcel(parcel);
    }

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

    /**
     * Both names go through Util.getNameByCountry. A single name is returned as is. Without either,
     * the server's "name" is used, then the number.
     */
    public String getName() {
        // TextUtils.isEmpty treats null and "" alike, so either counts as missing.
        boolean noFirst = TextUtils.isEmpty(firstName);
        boolean noLast = TextUtils.isEmpty(lastName);
        if (noFirst && noLast) {
            // For example, with no names and no server name, a number of "12345" returns "12345";
            // a null number returns null.
            return TextUtils.isEmpty(name) ? number : name;
        } else if (noFirst) {
            return lastName;
        } else if (noLast) {
            return firstName;
        } else {
            return Util.getNameByCountry(firstName, lastName);
        }
    }

    /**
     * Initials from the names, e.g. "anna" gives "A". Without names, the first letter of the
     * server's "name" is used, and "" is returned when that is empty too.
     */
    public String getAvatarName() {
        boolean noFirst = TextUtils.isEmpty(firstName);
        boolean noLast = TextUtils.isEmpty(lastName);
        if (noFirst && noLast) {
            // Unlike getName, the server name is trimmed first, so "  bob" gives "B"; a null name
            // is treated as empty.
            String trimmed = (name == null) ? "" : name.trim();
            return trimmed.isEmpty() ? "" : String.valueOf(trimmed.charAt(0)).toUpperCase();
        } else if (noFirst) {
            // lastName is non-empty in this branch, so charAt(0) has a character to read; for
            // example, "smith" gives "S".
            return String.valueOf(lastName.charAt(0)).toUpperCase();
        } else if (noLast) {
            return String.valueOf(firstName.charAt(0)).toUpperCase();
        } else {
            // With both names present, the country-aware helper chooses the initials.
            return Util.getAvatarNameByCountry(firstName, lastName);
        }
    }

    public String getEmail() {
        return email;
    }

    public String getMobilePhone() {
        return mobilePhone;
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

    public String getWebsite() {
        return website;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    /**
     * The server sends a URL. The search screens replace it with a local file URI, or with the
     * stub marker "R.drawable.contact_image_stub", through setImage.
     */
    public String getImage() {
        return image;
    }

    /**
     * The only setter; every other field is set only by Gson or by parceling.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public String getSign() {
        return sign;
    }

    @Override
    public String toString() {
        // Goes through getName, so the log shows the same fallbacks; email and phone are not
        // printed.
        return "Contact{ id:" + id + ", number:" + number + ", name:" + getName() + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel data is positional, so this order must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(number);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(name);
        parcel.writeString(email);
        parcel.writeString(mobilePhone);
        parcel.writeString(countryId);
        parcel.writeString(state);
        parcel.writeString(city);
        parcel.writeString(company);
        parcel.writeString(myLink);
        parcel.writeString(website);
        parcel.writeString(occupation);
        parcel.writeString(aboutMe);
        parcel.writeString(image);
        parcel.writeString(sign);
    }

    /**
     * Strings carry no names in a parcel, so reading out of order would silently move values into
     * the wrong fields.
     */
    private void readFromParcel(Parcel parcel) {
        id = parcel.readString();
        number = parcel.readString();
        firstName = parcel.readString();
        lastName = parcel.readString();
        name = parcel.readString();
        email = parcel.readString();
        mobilePhone = parcel.readString();
        countryId = parcel.readString();
        state = parcel.readString();
        city = parcel.readString();
        company = parcel.readString();
        myLink = parcel.readString();
        website = parcel.readString();
        occupation = parcel.readString();
        aboutMe = parcel.readString();
        image = parcel.readString();
        sign = parcel.readString();
    }

    /**
     * Required by Parcelable; createFromParcel goes through the Parcel constructor.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel parcel) {
            return new Contact(parcel);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
