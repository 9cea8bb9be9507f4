/*
 * Holds only the code; toString includes it in full, so the code appears wherever the object is
 * logged.
 */
package com.norviro.freefly881.lib.data.gson.requests;

/**
 * Request body carrying the account removal code, serialized as {"code": ...}.
 */
public class DeleteAccountConfirmationCode {

    private String code;

    public DeleteAccountConfirmationCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "DeleteAccountConfirmationCode{ code:" + code + "}";
    }
}
