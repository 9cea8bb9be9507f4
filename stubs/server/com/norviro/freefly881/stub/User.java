// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. One account with its profile, codes, contacts, black list, voice mails,
// greeting and push token, all kept in memory.
package com.norviro.freefly881.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class User {
    final int id;
    String number;          // digits only
    String email;
    String password;
    String type;            // "business", "individual" or "social"
    boolean activated;
    String activationCode;  // pending code while not activated
    String removalCode;     // set by user/send_remove_code
    Integer socialType;
    String socialToken;

    String firstName, lastName, mobilePhone, state, city, company, myLink, website, occupation, keywords, aboutMe, sign;
    boolean makeEmailPublic, makeMobilePhonePublic, hideMe;
    int countryId;
    String image;           // stored file name, served under /files/
    byte[] greeting;        // null = default greeting
    String pushToken, pushPlatform;

    final Set<Integer> contacts = new LinkedHashSet<>();
    final Set<String> blackList = new LinkedHashSet<>();
    final List<VoiceMail> inbox = new ArrayList<>();
    final List<VoiceMail> outbox = new ArrayList<>();

    User(int id) {
        this.id = id;
    }

    /**
     * Copies the profile keys present in the input (the keys of the app's UpdateProfile and
     * SignupPersonalData); absent or null keys leave the value as it is.
     */
    void apply(JsonObject in) {
        firstName = text(in, "firstName", firstName);
        lastName = text(in, "lastName", lastName);
        mobilePhone = Views.digits(text(in, "mobilePhone", mobilePhone));
        state = text(in, "state", state);
        city = text(in, "city", city);
        company = text(in, "company", company);
        myLink = text(in, "myLink", myLink);
        website = text(in, "website", website);
        occupation = text(in, "occupation", occupation);
        keywords = text(in, "keywords", keywords);
        aboutMe = text(in, "aboutMe", aboutMe);
        sign = text(in, "sign", sign);
        if (present(in, "makeEmailPublic")) makeEmailPublic = ApiCall.truth(in.get("makeEmailPublic"));
        if (present(in, "makeMobilePhonePublic")) makeMobilePhonePublic = ApiCall.truth(in.get("makeMobilePhonePublic"));
        if (present(in, "hideMe")) hideMe = ApiCall.truth(in.get("hideMe"));
        String country = text(in, "countryId", null);
        if (country != null) {
            try {
                countryId = Integer.parseInt(country.trim());
            } catch (NumberFormatException ignored) {
                // not a number: keep the old country
            }
        }
    }

    String name() {
        String full = (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
        return full.trim();
    }

    private static boolean present(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e != null && !e.isJsonNull();
    }

    private static String text(JsonObject in, String key, String old) {
        if (!present(in, key)) return old;
        JsonElement e = in.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
