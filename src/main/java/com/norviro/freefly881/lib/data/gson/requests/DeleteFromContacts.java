/*
 * Holds one id string, sent as given; toString shows it for logging.
 */
package com.norviro.freefly881.lib.data.gson.requests;

/**
 * Request body carrying the server contact id, serialized as {"id": ...}.
 */
public class DeleteFromContacts {

    private String id;

    public DeleteFromContacts(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "DeleteFromContacts{ id:" + id + "}";
    }
}
