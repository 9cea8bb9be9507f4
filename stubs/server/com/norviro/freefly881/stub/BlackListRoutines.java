// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. The black_list/* routines: the numbers a user blocks (also honoured when
// voice mails are delivered).
package com.norviro.freefly881.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

final class BlackListRoutines {
    void addTo(Map<String, Routine> table) {
        table.put("black_list/get", this::get);
        table.put("black_list/add", c -> {
            c.user.blackList.add(Views.digits(c.need("number")));
            return null;
        });
        table.put("black_list/remove", c -> {
            if (!c.user.blackList.remove(Views.digits(c.need("number")))) {
                throw new ApiError(ApiError.NUMBER_NOT_FOUND, "Number is not in the black list");
            }
            return null;
        });
    }

    /** Always {"black_list":[...]}: the app's request reads it without an error check. */
    private Object get(ApiCall c) {
        JsonArray numbers = new JsonArray();
        c.user.blackList.forEach(numbers::add);
        JsonObject r = new JsonObject();
        r.add("black_list", numbers);
        return r;
    }
}
