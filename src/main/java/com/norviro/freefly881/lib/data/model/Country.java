/*
 * A server country with its id, name, code, phone code and state names, all set once in the
 * constructor and read through getters. toString gives the name, so adapters can show a Country
 * directly.
 */
package com.norviro.freefly881.lib.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Country from the server list, keyed by its numeric server id. Serializable, since the list is
 * returned as a request result.
 */
public class Country implements Serializable {

    private int id;
    private String name;
    private String code;
    private String phoneCode;
    private List<String> states;

    /**
     * A null states list is stored as an empty one.
     */
    public Country(int id, String name, String code, String phoneCode, List<String> states) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.phoneCode = phoneCode;
        // The given list is kept as it is, not copied, so later changes by the caller show through
        // getStates.
        this.states = (states != null) ? states : new ArrayList<String>();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    /**
     * Never null, so callers can iterate it directly.
     */
    public List<String> getStates() {
        return states;
    }

    @Override
    public String toString() {
        return name;
    }
}
