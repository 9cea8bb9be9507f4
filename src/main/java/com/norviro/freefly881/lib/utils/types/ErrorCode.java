/*
 * Integer error codes declared as interface fields, which Java makes public static final
 * compile-time constants, so code that uses them copies the numbers in and must be recompiled
 * whenever a value here changes.
 */
package com.norviro.freefly881.lib.utils.types;

public interface ErrorCode {
    int COMMON_ERROR = 1;
    int WRONG_NUMBER = 2;
    int CONFIRMATION_ALREADY = 3;
    int SOMETHING_NOT_FOUND = 4;
    int EXPIRED = 5;
    int AUTH_TOKEN_EXPIRED = 6;
    int NUMBER_ALREADY_USED = 7;
    int EMAIL_ALREADY_USED = 8;
    int OLD_PASSWORD_IS_WRONG = 9;
    int PASSOWRD_MISMATCH = 10;
    int AUTHENTICATION_FAILED = 14;
    int NOT_ACTIVATE_ACCOUNT = 15;
    int PASSWORD_EMPTY = 16;
    int FIRST_NAME_EMPTY =17;
    int LAST_NAME_EMPTY =18;
    int NUMBER_EMPTY =19;
    int COUNTRY_EMPTY =20;
    int DATE_OF_BIRTH_EMPTY =21;
    int PHONE_EMPTY =22;
    int EMAIL_EMPTY =23;
    int FF_NUMBER_SHOULD_HAVE_11_DIGITS =24;
    int FF_NUMBER_HAVE_NOT_A_DIGIT =25;
    int PHONE_ALREADY_USED =26;
    int UNABLE_TO_UPLOAD_IMAGE =27;
    int FILE_TOO_LARGE =28;
    /**
     * Codes 12 and 13 come after 28, out of numeric order, and no constant here takes the value
     * 11.
     */
    int NUMBERS_ABSENT = 12;
    int CONTACT_NOT_FOUND = 13;
}
