/*
 * A blocked phone number with an optional contact id, built either directly or from a database
 * row.
 */
package com.norviro.freefly881.lib.data.model;

import android.database.Cursor;

public class BlackListContact {

    private String number;
    private String contactsId;

    public BlackListContact(String number) {
        this.number = number;
    }

    public BlackListContact(String number, String contactsId) {
        this.number = number;
        this.contactsId = contactsId;
    }

    /**
     * Reads the cursor's current row from the columns "number" and "contactId", so the cursor must
     * already be positioned on a row.
     */
    public BlackListContact(Cursor c) {
        number = c.getString(c.getColumnIndex("number"));
        contactsId = c.getString(c.getColumnIndex("contactId"));
    }

    public String getNumber() {
        return number;
    }

    public String getContactsId() {
        return contactsId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setContactsId(String contactsId) {
        this.contactsId = contactsId;
    }
}
