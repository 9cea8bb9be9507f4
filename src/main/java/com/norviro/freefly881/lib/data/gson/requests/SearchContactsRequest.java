/*
 * Gson request body whose six field names are sent as JSON keys unchanged. page is a primitive
 * int, so it always holds a number and is 0 unless the caller sets another. toString prints every
 * field, with the fields array shown through Arrays.toString.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import java.util.Arrays;

/**
 * Request body for contacts/search. page is 0-based. An empty or null fields array means every
 * field is searched, and country is the server country id as a string or "".
 */
public class SearchContactsRequest {

    private String request;
    private int page;
    private String[] fields;
    private String country;
    private String state;
    private String city;

    public SearchContactsRequest(String request, int page, String[] fields, String country,
                                 String state, String city) {
        this.request = request;
        this.page = page;
        this.fields = fields;
        this.country = country;
        this.state = state;
        this.city = city;
    }

    @Override
    public String toString() {
        return "SearchContactsRequest{ request:" + request + ", page:" + page +
                ", fields:" + Arrays.toString(fields) + ", country:" + country +
                ", state:" + state + ", city:" + city + "}";
    }
}
