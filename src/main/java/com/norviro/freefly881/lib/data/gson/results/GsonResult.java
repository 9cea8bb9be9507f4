/*
 * Generic envelope for server responses: Gson fills result with the payload type a subclass binds,
 * and errors with code and message pairs.
 */
package com.norviro.freefly881.lib.data.gson.results;

import java.util.Arrays;

public class GsonResult<Result> {

    private Result result;
    private MyError[] errors;

    public Result getResult() {
        return result;
    }

    public MyError[] getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        // Shows the payload when present, otherwise the error list, which prints as "null" if
        // errors is also absent.
        return result != null ? result.toString() : Arrays.toString(errors);
    }

    public class MyError {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "Error: code:" + code + ", message:" + message;
        }
    }

}
