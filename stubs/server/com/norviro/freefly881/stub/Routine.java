// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. One routine of that server: takes the parsed call, answers the result
// part of the envelope (a JsonElement, a String, any Gson-serialisable object, or null).
package com.norviro.freefly881.stub;

@FunctionalInterface
interface Routine {
    Object handle(ApiCall call) throws ApiError;
}
