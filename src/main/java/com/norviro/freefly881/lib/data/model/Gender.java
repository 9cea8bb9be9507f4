/*
 * An id and label pair for one gender choice, set in the constructor. No getter exposes the id;
 * only toString reads the label.
 */
package com.norviro.freefly881.lib.data.model;

/**
 * Gender choice for a spinner. The ids are 1 for male and 2 for female, and toString returns the
 * name so an ArrayAdapter shows it.
 */
public class Gender {

    private int id;
    private String name;

    public Gender(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
