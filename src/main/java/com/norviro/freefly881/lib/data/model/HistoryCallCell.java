/*
 * One row of the call history list, read once from a database cursor and afterwards only read
 * through getters. The constructor always reads the base columns, and reads the record, voice-mail
 * and not-added-contact columns only when the query includes them, so one class serves several
 * queries. getName and getNotAdeedContactName format the saved or the not-added contact's names.
 * getAvatarName falls back from the saved contact to the not-added one and returns an empty string
 * when all four names are null.
 */
package com.norviro.freefly881.lib.data.model;

import android.database.Cursor;

import com.norviro.freefly881.lib.utils.Util;

import java.util.Date;

public class HistoryCallCell {

    /**
     * Codes to compare against statusCode, which is read unchecked from the status_code column.
     */
    public static final int INCOMING_CALL_CODE = 1;
    public static final int OUTCOMING_CALL_CODE = 2;
    public static final int MISSING_CALL_CODE = 3;
    public static final int RECORDED_CALL_CODE = 4;
    public static final int INCOMING_VOICE_MAIL_CODE = 5;
    public static final int OUTCOMING_VOICE_MAIL_CODE = 6;

    private long id;
    private long contactId;
    private String number;
    private String firstName;
    private String lastName;
    private Date callDate;
    private long callDuration;
    private int statusCode;
    private String contactImageFileName;

    private String recordPath;
    private boolean isRecordAvailable;

    private String voiceMailPath;
    private boolean isVoiceMailAvailable;

    private long notAddedContactId;
    private String notAddedContactFirstName;
    private String notAddedContactLastName;

    /**
     * The cursor must be positioned on a row and must contain every base column, which is read
     * here before any of the optional checks.
     */
    public HistoryCallCell(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
        number = cursor.getString(cursor.getColumnIndex("contact_number"));
        firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        // call_date holds epoch milliseconds, which become a Date.
        callDate = new Date(cursor.getLong(cursor.getColumnIndex("call_date")));
        callDuration = cursor.getLong(cursor.getColumnIndex("call_duration"));
        statusCode = cursor.getInt(cursor.getColumnIndex("status_code"));
        contactImageFileName = cursor.getString(cursor.getColumnIndex("avatarPath"));

        // The records column is optional. Without it, recordPath stays null and isRecordAvailable
        // stays false. With it, availability means only that the stored path is non-null, so an
        // empty path still counts as available.
        if (cursor.getColumnIndex("records") != -1) {
            recordPath = cursor.getString(cursor.getColumnIndex("records"));
            isRecordAvailable = (recordPath != null);
        }

        // The same rule holds for voice_mail_path: any non-null value, even an empty one, marks
        // the voice mail as available.
        if (cursor.getColumnIndex("voice_mail_path") != -1) {
            voiceMailPath = cursor.getString(cursor.getColumnIndex("voice_mail_path"));
            isVoiceMailAvailable = !(voiceMailPath == null);
        }

        // not-added contact columns are present only beyond the base history columns
        if (cursor.getColumnCount() > 11) {
            notAddedContactId = cursor.getLong(cursor.getColumnIndex("notaddedcontact_id"));
            notAddedContactFirstName = cursor.getString(cursor.getColumnIndex("notAddedFirstName"));
            notAddedContactLastName = cursor.getString(cursor.getColumnIndex("notAddedLastName"));
        }

    }

    public long getId() {
        return id;
    }

    public Date getCallDate() {
        return callDate;
    }

    public long getCallDuration() {
        return callDuration;
    }

    public int getStatusCode() {
        return statusCode;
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
     * Returns null when both names are null and the one present name when the other is null, for
     * example first "Ann" with last null gives "Ann"; only when both exist does it call
     * Util.getNameByCountry.
     */
    public String getName() {
        if (firstName == null && lastName == null) {
            return null;
        } else if (firstName == null) {
            return lastName;
        } else if (lastName == null) {
            return firstName;
        } else {
            return Util.getNameByCountry(firstName, lastName);
        }
    }

    /**
     * The saved contact's names win, and the not-added contact's names are tried only when both
     * saved names are null. A single present name gives its first letter upper-cased, so a last
     * name "smith" alone gives "S", and both names together go to Util.getAvatarNameByCountry. A
     * present name must be non-empty, since charAt(0) throws on an empty string.
     */
    public String getAvatarName() {
        if (firstName == null && lastName == null) {
            if (notAddedContactFirstName == null && notAddedContactLastName == null) {
                return "";
            } else if (notAddedContactFirstName == null) {
                return String.valueOf(notAddedContactLastName.charAt(0)).toUpperCase();
            } else if (notAddedContactLastName == null) {
                return String.valueOf(notAddedContactFirstName.charAt(0)).toUpperCase();
            } else {
                return Util.getAvatarNameByCountry(notAddedContactFirstName, notAddedContactLastName);
            }
        } else if (firstName == null) {
            return String.valueOf(lastName.charAt(0)).toUpperCase();
        } else if(lastName == null) {
            return String.valueOf(firstName.charAt(0)).toUpperCase();
        } else {
            return Util.getAvatarNameByCountry(firstName, lastName);
        }
    }

    /**
     * Never returns null: a missing avatar path becomes an empty string.
     */
    public String getContactImage() {
        return (contactImageFileName == null) ? "" : contactImageFileName;
    }

    public boolean isRecordAvailable() {
        return isRecordAvailable;
    }

    public boolean isVoiceMailAvailable() {
        return isVoiceMailAvailable;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public String getVoiceMailPath() {
        return voiceMailPath;
    }

    public long getNotAddedContactId() {
        return notAddedContactId;
    }

    public String getNotAddedContactFirstName() {
        return notAddedContactFirstName;
    }

    public String getNotAddedContactLastName() {
        return notAddedContactLastName;
    }

    /**
     * Same rules as getName, applied to the not-added contact's names; both of those names stay
     * null when the cursor had 11 or fewer columns.
     */
    public String getNotAdeedContactName() {
        if (notAddedContactFirstName == null && notAddedContactLastName == null) {
            return null;
        } else if (notAddedContactFirstName == null) {
            return notAddedContactLastName;
        } else if (notAddedContactLastName == null) {
            return notAddedContactFirstName;
        } else {
            return Util.getNameByCountry(notAddedContactFirstName, notAddedContactLastName);
        }
    }
}
