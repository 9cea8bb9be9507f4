/*
 * Keeps one contact's profile fields for the list and details screens, filled once by one of four
 * constructors. After construction, only the displayed name and the favorite flag can change. The
 * name getters build text from the first and last names, with fallbacks, so views always get a
 * string. getCountry and getPhoto turn stored strings into values callers can use directly.
 */
package com.norviro.freefly881.lib.data.model;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.norviro.freefly881.lib.utils.Util;

import java.io.File;

/**
 * Contact shown in the contact list and details screens. It is built from a server contact, from
 * a ContactsProvider row, from a NotAddedContactsProvider row or from the four list columns. id is
 * the server id for the first three, and the local _id for the list constructor.
 */
public class Contact {

    private String id;
    private String firstName;
    private String lastName;
    /**
     * Only the stored-contact cursor path and setDisplayedName fill this. The server and not-added
     * paths leave it null, so getDisplayedName falls back to getName.
     */
    private String displayedName;
    private String number;
    private String aboutMe;
    private String mobilePhone;
    private String link;
    private String website;
    private String occupation;
    private String email;
    /**
     * Holds the country id as text, not a country name; see getCountry.
     */
    private String country;
    private String state;
    private String city;
    /**
     * Only the stored-contact cursor branch reads this; every other constructor leaves it false.
     */
    private boolean isFavorite;
    /**
     * Only the cursor constructors set this, so server results and four-column contacts always
     * give a null getPhoto.
     */
    private String avatarPath;
    /**
     * The not-added branch does not read this, so it stays null for not-added contacts.
     */
    private String sign;
    private String company;

    /**
     * A search hit that is not stored yet. It has no displayed name, avatar path or favorite flag.
     */
    public Contact(com.norviro.freefly881.lib.data.gson.results.Contact contact) {
        id = contact.getId();
        firstName = contact.getFirstName();
        lastName = contact.getLastName();
        number = contact.getNumber();
        aboutMe = contact.getAboutMe();
        mobilePhone = contact.getMobilePhone();
        // The server's link and country id fields feed link and country, so country holds an id
        // here too, as in the cursor rows.
        link = contact.getMyLink();
        website = contact.getWebsite();
        occupation = contact.getOccupation();
        email = contact.getEmail();
        country = contact.getCountryId();
        state = contact.getState();
        city = contact.getCity();
        sign = contact.getSign();
        company = contact.getCompany();
    }

    /**
     * Reads a stored ContactsProvider row, the same as passing notAdded false.
     */
    public Contact(Cursor cursor) {
        this(cursor, false);
    }

    /**
     * Reads the cursor's current row by column name, so the projection order does not matter. A
     * column missing from the projection leaves its field null (false for isFavorite). With
     * notAdded set, the "notAdded"-prefixed columns of NotAddedContactsProvider are read; website,
     * occupation, state and city have no prefix there.
     */
    public Contact(Cursor cursor, boolean notAdded) {
        if (notAdded) {
            id = getString(cursor, "notAddedServerId");
            firstName = getString(cursor, "notAddedFirstName");
            lastName = getString(cursor, "notAddedLastName");
            number = getString(cursor, "notAddedNumber");
            aboutMe = getString(cursor, "notAddedAboutMe");
            mobilePhone = getString(cursor, "notAddedMobilePhone");
            link = getString(cursor, "notAddedLink");
            email = getString(cursor, "notAddedEmail");
            country = getString(cursor, "notAddedCountryId");
            avatarPath = getString(cursor, "notAddedAvatarPath");
            company = getString(cursor, "notAddedCompany");
        } else {
            // Stored contacts use unprefixed column names, with displayed_name and country_id in
            // snake case, unlike the other columns.
            id = getString(cursor, "serverId");
            firstName = getString(cursor, "firstName");
            lastName = getString(cursor, "lastName");
            displayedName = getString(cursor, "displayed_name");
            number = getString(cursor, "number");
            aboutMe = getString(cursor, "aboutMe");
            mobilePhone = getString(cursor, "mobilePhone");
            link = getString(cursor, "link");
            email = getString(cursor, "email");
            country = getString(cursor, "country_id");
            avatarPath = getString(cursor, "avatarPath");
            sign = getString(cursor, "sign");
            company = getString(cursor, "company");
            // The flag is an int column and is looked up on its own; when the projection lacks it,
            // the field keeps its default false.
            int favoriteIndex = cursor.getColumnIndex("isFavorite");
            if (favoriteIndex != -1) {
                // Only a stored 1 counts as favorite, as in ContactsProvider.isFavorite.
                isFavorite = cursor.getInt(favoriteIndex) == 1;
            }
        }
        // Both tables share these four column names, so they are read after the branch for either
        // kind of row.
        website = getString(cursor, "website");
        occupation = getString(cursor, "occupation");
        state = getString(cursor, "state");
        city = getString(cursor, "city");
    }

    /**
     * Fills only id, names and number. The other getters return null, getPhoto returns null and
     * isFavorite is false.
     */
    public Contact(String id, String firstName, String lastName, String number) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.number = number;
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column missing from the projection, so this returns null
        // instead of reading a bad index.
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? cursor.getString(index) : null;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Never null or empty, since the contact list takes its first character for the section
     * headers. Falls back to the number, and to "#" when the number is empty too.
     */
    public String getName() {
        // TextUtils.isEmpty treats null and "" alike, so a missing column counts as no name.
        // Example: firstName "Anna" with lastName null gives "Anna"; both null with number "555"
        // gives "555".
        boolean noFirst = TextUtils.isEmpty(firstName);
        boolean noLast = TextUtils.isEmpty(lastName);
        if (noFirst && noLast) {
            return TextUtils.isEmpty(number) ? "#" : number;
        } else if (noFirst) {
            return lastName;
        } else if (noLast) {
            return firstName;
        } else {
            // With both names present, their order and joining are left to Util.getNameByCountry.
            return Util.getNameByCountry(firstName, lastName);
        }
    }

    /**
     * Initials from the names, e.g. "anna" gives "A", and "" when both names are empty.
     */
    public String getAvatarName() {
        boolean noFirst = TextUtils.isEmpty(firstName);
        boolean noLast = TextUtils.isEmpty(lastName);
        if (noFirst && noLast) {
            return "";
        } else if (noFirst) {
            // Only the first character of the one present name is used; for example, lastName
            // "smith" alone gives "S".
            return String.valueOf(lastName.charAt(0)).toUpperCase();
        } else if (noLast) {
            return String.valueOf(firstName.charAt(0)).toUpperCase();
        } else {
            return Util.getAvatarNameByCountry(firstName, lastName);
        }
    }

    /**
     * The name the user gave the contact, else its name. Never null: the details screen compares
     * it with the edited text when it closes.
     */
    public String getDisplayedName() {
        // An empty displayed name counts as unset, so setDisplayedName("") shows the derived name
        // again.
        return TextUtils.isEmpty(displayedName) ? getName() : displayedName;
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public String getNumber() {
        return number;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getLink() {
        return link;
    }

    public String getWebsite() {
        return website;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The server country id as a string. An empty value is returned as null, because callers
     * parse any non-null value with Integer.valueOf.
     */
    public String getCountry() {
        // For example, both "" and null give null, while "34" stays "34".
        return TextUtils.isEmpty(country) ? null : country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * File URI of the stored avatar, or null when there is no avatar path.
     */
    public Uri getPhoto() {
        // Uri.fromFile builds a file Uri from the path and does not check that the file exists.
        return TextUtils.isEmpty(avatarPath) ? null : Uri.fromFile(new File(avatarPath));
    }

    public String getSign() {
        return sign;
    }

    public String getCompany() {
        return company;
    }
}
