// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. call/data, call/android_reject and log/call: reports the app sends about
// calls, appended to the server's logs (FreeFlyServer.logs) and otherwise not acted on.
package com.norviro.freefly881.stub;

import java.util.Map;

final class CallRoutines {
    private final Store s;

    CallRoutines(Store s) {
        this.s = s;
    }

    void addTo(Map<String, Routine> table) {
        for (String routine : new String[] {"call/data", "call/android_reject", "log/call"}) {
            table.put(routine, c -> {
                s.log(c.routine, c.user, c.input);
                return null;
            });
        }
    }
}
