package com.norviro.freefly881.lib.utils;

public class FreeFlyNumbersUtil {

    /**
     * This method adds the space to the FreeFly number
     * @param numberWithoutSpace FreeFly Number Without a Space
     * @return String FFNumber with a space
     */
    public static String addSpace(String numberWithoutSpace) {
        // Inserts one space after the first three characters, e.g. "1234567" gives "123 4567". The
        // input needs at least three characters, or substring throws.
        StringBuilder sb = new StringBuilder();
        sb.append(numberWithoutSpace.substring(0,3)).append(" ").append(numberWithoutSpace.substring(3, numberWithoutSpace.length()));
        return sb.toString();
    }

    /**
     * This method removes the space to the FreeFly number
     * @param numberWithSpace FreeFly Number with a Space
     * @return String FFNumber without a space
     */
    public static String removeSpace(String numberWithSpace){
        // Removes every space, not only the one addSpace inserts.
        return numberWithSpace.replace(" ", "");
    }
}
