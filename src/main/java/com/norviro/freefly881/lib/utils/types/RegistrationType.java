/*
 * Integer codes for the kind of registration, held as implicitly public static final constants.
 */
package com.norviro.freefly881.lib.utils.types;

public interface RegistrationType {
    int BUSINESS = 1;
    int INDIVIDUAL = 2;

    int SOCIAL = 3;
}
