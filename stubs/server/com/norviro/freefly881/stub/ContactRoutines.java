// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. The contacts/* routines: the user's server-side contact list, the user
// directory search, and the phone-book import (check, invite).
package com.norviro.freefly881.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ContactRoutines {
    static final int PAGE_SIZE = 50;
    private static final List<String> ALL_FIELDS = List.of("number", "name", "email", "company", "occupation", "keywords", "mobilePhone");

    private final Store s;

    ContactRoutines(Store s) {
        this.s = s;
    }

    void addTo(Map<String, Routine> table) {
        table.put("contacts/get", this::get);
        table.put("contacts/search", this::search);
        table.put("contacts/add", this::add);
        table.put("contacts/remove", this::remove);
        table.put("contacts/check", this::check);
        table.put("contacts/send_invite", this::sendInvite);
    }

    private JsonObject contacts(Collection<User> users, User viewer) {
        JsonArray list = new JsonArray();
        for (User u : users) list.add(Views.contact(s, u, viewer));
        JsonObject r = new JsonObject();
        r.add("contacts", list);
        return r;
    }

    private Object get(ApiCall c) {
        List<User> list = new ArrayList<>();
        for (int id : c.user.contacts) {
            User u = s.byId(id);
            if (u != null) list.add(u);
        }
        return contacts(list, c.user);
    }

    /**
     * Query against the chosen fields (none = all), filtered by country id, state and city; an exact
     * number match comes first. Users with hideMe are found only by their exact number. Page 0 is
     * the first; 50 hits per page.
     */
    private Object search(ApiCall c) throws ApiError {
        String query = c.str("request") == null ? "" : c.str("request").trim();
        int page = Math.max(0, c.integer("page", 0));
        List<String> fields = c.list("fields");
        if (fields.isEmpty()) fields = ALL_FIELDS;
        String country = blankToNull(c.str("country"));
        String state = blankToNull(c.str("state"));
        String city = blankToNull(c.str("city"));

        List<User> hits = new ArrayList<>();
        User exact = fields.contains("number") ? s.byNumber(query) : null;
        if (exact != null && inPlace(exact, country, state, city)) hits.add(exact);
        for (User u : s.users()) {
            if (u == exact || u == c.user || u.hideMe || !inPlace(u, country, state, city)) continue;
            if (query.isEmpty() || matches(u, query, fields)) hits.add(u);
        }
        int from = Math.min(hits.size(), page * PAGE_SIZE);
        return contacts(hits.subList(from, Math.min(hits.size(), from + PAGE_SIZE)), c.user);
    }

    private static boolean inPlace(User u, String country, String state, String city) {
        return (country == null || country.equals(String.valueOf(u.countryId)))
                && (state == null || state.equalsIgnoreCase(u.state))
                && (city == null || city.equalsIgnoreCase(u.city));
    }

    private static boolean matches(User u, String query, List<String> fields) {
        String q = query.toLowerCase(Locale.ROOT);
        String digits = Views.digits(query);
        for (String field : fields) {
            boolean hit = switch (field) {
                case "number" -> digits.matches("\\d+") && u.number.contains(digits);
                case "name" -> contains(u.name(), q) || contains(u.lastName + " " + u.firstName, q);
                case "email" -> u.makeEmailPublic && contains(u.email, q);
                case "company" -> contains(u.company, q);
                case "occupation" -> contains(u.occupation, q);
                case "keywords" -> contains(u.keywords, q);
                case "mobilePhone" -> u.makeMobilePhonePublic && digits.matches("\\d+") && contains(u.mobilePhone, digits);
                default -> false;
            };
            if (hit) return true;
        }
        return false;
    }

    private static boolean contains(String value, String lowerQuery) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    private static String blankToNull(String v) {
        return v == null || v.isBlank() ? null : v.trim();
    }

    /** Adds registered numbers to the user's contacts; any unknown number refuses the whole call. */
    private Object add(ApiCall c) throws ApiError {
        List<String> numbers = c.list("numbers");
        if (numbers.isEmpty()) throw new ApiError(ApiError.BAD_INPUT, "Missing numbers");
        List<User> found = new ArrayList<>();
        for (String n : numbers) {
            User u = s.byNumber(n);
            if (u == null) throw new ApiError(ApiError.NUMBER_NOT_FOUND, "Number not registered: " + n);
            found.add(u);
        }
        for (User u : found) if (u != c.user) c.user.contacts.add(u.id);
        return null;
    }

    private Object remove(ApiCall c) throws ApiError {
        int id = c.integer("id", -1);
        if (!c.user.contacts.remove(id)) throw new ApiError(ApiError.NUMBER_NOT_FOUND, "Not in contacts: " + id);
        return null;
    }

    /**
     * Echoes the numbers (FreeFly or mobile) and e-mails, as sent, that belong to accounts; both
     * arrays always present.
     */
    private Object check(ApiCall c) {
        Set<String> numbers = new LinkedHashSet<>();
        for (String n : c.list("numbers")) if (s.byPhone(n) != null) numbers.add(n);
        Set<String> emails = new LinkedHashSet<>();
        for (String e : c.list("emails")) if (s.byEmail(e) != null) emails.add(e);
        JsonObject r = new JsonObject();
        r.add("numbers", array(numbers));
        r.add("emails", array(emails));
        return r;
    }

    /** Registered numbers / e-mails become contacts; the rest get an invitation. Answers the added contacts. */
    private Object sendInvite(ApiCall c) {
        Set<User> added = new LinkedHashSet<>();
        for (String n : c.list("numbers")) invite(c.user, s.byPhone(n), n, added);
        for (String e : c.list("emails")) invite(c.user, s.byEmail(e), e, added);
        return contacts(added, c.user);
    }

    private void invite(User me, User found, String address, Set<User> added) {
        if (found == null) {
            s.send(address, "invite", me.name() + " (" + me.number + ") invites you to FreeFly881");
        } else if (found != me) {
            me.contacts.add(found.id);
            added.add(found);
        }
    }

    private static JsonArray array(Collection<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }
}
