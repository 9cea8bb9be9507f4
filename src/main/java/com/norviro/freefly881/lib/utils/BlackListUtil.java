/*
 * Finds which stored contact, if any, has a phone number identical to a given blacklisted number.
 * It reads every row of the app's contacts provider into an in-memory map of row id to number,
 * then scans that map.
 */
package com.norviro.freefly881.lib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.norviro.freefly881.lib.sqlite.ContactsProvider;

import java.util.HashMap;
import java.util.Map;

public class BlackListUtil {

    public static String compareBlackNumbersWithExistingContactsByNumber(Context ctx, String blackListNumber) {
        ContentResolver mContentResolver = ctx.getContentResolver();
        String[] PROJECTION = new String[]{
                "_id",
                "number",
        };
        Cursor c = mContentResolver.query(ContactsProvider.URI, PROJECTION, null, null, null);
        assert c != null;
        HashMap<String, String> entryContactsMap = new HashMap<>();
        while (c.moveToNext()) {
            entryContactsMap.put(c.getInt(0) + "", c.getString(1));
        }
        c.close();

        // The comparison is exact String equality, so a number stored with different spacing or a
        // prefix does not match. When several rows hold the same number, HashMap iteration order
        // decides which id comes back. If nothing matches, the result is null.
        for (Map.Entry<String, String> entry : entryContactsMap.entrySet()) {
            String key = entry.getKey();
            String contactNumber = entry.getValue();
            if (blackListNumber.equals(contactNumber)) {
                return key;
            }
        }
        return null;
    }
}
