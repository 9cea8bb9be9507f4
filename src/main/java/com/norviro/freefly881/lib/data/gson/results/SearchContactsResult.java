/*
 * Response envelope whose result wraps an array of Contact objects read from the JSON key
 * "contacts".
 */
package com.norviro.freefly881.lib.data.gson.results;

public class SearchContactsResult extends GsonResult<SearchContactsResult.SearchContacts> {

    public class SearchContacts {

        Contact[] contacts;

        public Contact[] getContacts() {
            return contacts;
        }

    }

}
