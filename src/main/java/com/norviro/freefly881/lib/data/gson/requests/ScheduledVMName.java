/*
 * Holds one name string, sent as given; toString prints it.
 */
package com.norviro.freefly881.lib.data.gson.requests;

/**
 * Request body carrying a scheduled voice mail's server file name, serialized as {"name": ...}.
 */
public class ScheduledVMName {

    private String name;

    public ScheduledVMName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ScheduledVMName{ name:" + name + "}";
    }
}
