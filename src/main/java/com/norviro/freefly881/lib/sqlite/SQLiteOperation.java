package com.norviro.freefly881.lib.sqlite;

/**
 * Operation codes 1 to 3 must stay distinct. The key strings carry the package prefix so they stay
 * apart from other keys.
 */
public interface SQLiteOperation {
    /**
     * Constant defining insert operation
     */
    int INSERT = 1;

    /**
     * Constant defining update operation
     */
    int UPDATE = 2;

    /**
     * Constant defining delete operation
     */
    int DELETE = 3;

    /**
     * Key defining number of rows affected by executed operation
     */
    String KEY_AFFECTED_ROWS = "com.norviro.freefly881.lib.sqlite.KEY_AFFECTED_ROWS";

    /**
     * Key defining last affected (inserted) row id by executed operation
     */
    String KEY_LAST_ID = "com.norviro.freefly881.lib.sqlite.KEY_LAST_ID";
}
