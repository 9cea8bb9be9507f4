package com.norviro.freefly881.lib.ui.fragment.keys;

/**
 * Contains keys to import Contact to FreeFly
 */
public class ImportContactKeys {
    /**
     * This constant is part of a key to import only FreeFly881 users to FreeFly.
     */
    public static final int KEY_FREEFLY = 1;
    /**
     * This constant is part of a key to import only non-FreeFly881 users to FreeFly.
     */
    public static final int KEY_NON_FREEFLY = 2;
    /**
     * This constant is part of a key to import all in phone book to FreeFly
     */
    public static final int KEY_ALL = KEY_FREEFLY + KEY_NON_FREEFLY;
}
