// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. The JSON shapes the app's result classes read (login profile, user
// profile, contact, voice mail), plus the date and number formats of the wire.
package com.norviro.freefly881.stub;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

final class Views {
    /** Dates out: yyyy-MM-dd'T'HH:mm:ssZ with an offset without colon, e.g. 2015-06-01T12:00:00+0000. */
    static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final DateTimeFormatter[] WITH_OFFSET = {
            OUT, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ")};
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd[ ]['T']HH:mm:ss");

    private Views() { }

    /** Numbers are kept digits-only: white space (as in "882 4746338384") is dropped. */
    static String digits(String number) {
        return number == null ? null : number.replaceAll("\\s+", "");
    }

    static String date(long millis) {
        return OUT.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }

    /** Accepts yyyy-MM-dd'T'HH:mm:ssZ (also with +hh:mm or Z) and yyyy-MM-dd HH:mm:ss (local time). */
    static long parseDate(String text) throws ApiError {
        if (text != null) {
            String t = text.trim();
            for (DateTimeFormatter f : WITH_OFFSET) {
                try {
                    return OffsetDateTime.parse(t, f).toInstant().toEpochMilli();
                } catch (DateTimeParseException ignored) {
                    // try the next format
                }
            }
            try {
                return LocalDateTime.parse(t, LOCAL).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeParseException ignored) {
                // fall through
            }
        }
        throw new ApiError(ApiError.BAD_DATE, "Wrong date: " + text);
    }

    /** Result of authenticate, register, activate and social_network_authenticate. */
    static JsonObject login(Store s, User u, String token) {
        // user/profile's fields, with countryId as an int and the password.
        JsonObject p = profile(s, u);
        p.addProperty("countryId", u.countryId);
        p.addProperty("password", u.password);
        JsonObject r = new JsonObject();
        r.addProperty("auth", token);
        r.add("profile", p);
        return r;
    }

    /** Result of user/profile: flags as booleans, countryId as a string. */
    static JsonObject profile(Store s, User u) {
        JsonObject p = common(s, u);
        p.addProperty("makeMobilePhonePublic", u.makeMobilePhonePublic);
        p.addProperty("makeEmailPublic", u.makeEmailPublic);
        p.addProperty("hideMe", u.hideMe);
        p.addProperty("countryId", String.valueOf(u.countryId));
        p.addProperty("email", u.email);
        p.addProperty("mobilePhone", u.mobilePhone);
        p.addProperty("keywords", u.keywords);
        return p;
    }

    /** A contact or search hit as seen by viewer: private e-mail / mobile read "hidden". */
    static JsonObject contact(Store s, User u, User viewer) {
        JsonObject c = common(s, u);
        c.remove("status");
        boolean self = viewer != null && viewer.id == u.id;
        c.addProperty("name", u.name());
        c.addProperty("email", u.email == null || u.makeEmailPublic || self ? u.email : "hidden");
        c.addProperty("mobilePhone", u.mobilePhone == null || u.makeMobilePhonePublic || self ? u.mobilePhone : "hidden");
        c.addProperty("countryId", String.valueOf(u.countryId));
        c.addProperty("keywords", u.keywords);
        return c;
    }

    /** Inbox entry {user, date, length, file_name}; outbox entries add delivery_date. */
    static JsonObject mail(VoiceMail m, boolean scheduled) {
        JsonObject o = new JsonObject();
        o.addProperty("user", m.peer());
        o.addProperty("date", date(m.date()));
        if (scheduled) o.addProperty("delivery_date", date(m.delivery()));
        o.addProperty("length", String.valueOf(m.lengthSeconds()));
        o.addProperty("file_name", m.fileName());
        return o;
    }

    private static JsonObject common(Store s, User u) {
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(u.id));
        p.addProperty("status", u.activated ? "1" : "0");
        p.addProperty("number", u.number);
        p.addProperty("firstName", u.firstName);
        p.addProperty("lastName", u.lastName);
        p.addProperty("state", u.state);
        p.addProperty("city", u.city);
        p.addProperty("company", u.company);
        p.addProperty("myLink", u.myLink);
        p.addProperty("website", u.website);
        p.addProperty("occupation", u.occupation);
        p.addProperty("aboutMe", u.aboutMe);
        p.addProperty("image", u.image == null ? null : s.url(u.image));
        p.addProperty("sign", u.sign);
        return p;
    }
}
