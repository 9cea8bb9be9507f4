// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. A voice mail in an inbox (peer = caller) or a scheduled one in an outbox
// (peer = target, delivery = when it goes out). Times are epoch milliseconds; the audio is the stored
// file named fileName (FreeFlyServer.file(fileName)).
package com.norviro.freefly881.stub;

public record VoiceMail(String peer, long date, long delivery, int lengthSeconds, String fileName) {
}
