// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. The auth/* routines: sign-in, sign-up with activation, social sign-in,
// password recovery, generated numbers, latest app version and the country list. No session needed.
package com.norviro.freefly881.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

final class AuthRoutines {
    /** id, name, ISO code, phone code, states. */
    private static final String[][] COUNTRIES = {
            {"1", "United States", "US", "1", "Alabama", "Alaska", "California", "New York", "Texas"},
            {"2", "China", "CN", "86", "Beijing", "Guangdong", "Shanghai", "Sichuan"},
            {"3", "United Kingdom", "GB", "44"},
            {"4", "Germany", "DE", "49"},
    };

    private final Store s;

    AuthRoutines(Store s) {
        this.s = s;
    }

    void addTo(Map<String, Routine> table) {
        table.put("auth/authenticate", this::authenticate);
        table.put("auth/logout", this::logout);
        table.put("auth/register_validate", c -> { newAccount(c, false); return null; });
        table.put("auth/register", this::register);
        table.put("auth/activate", this::activate);
        table.put("auth/resend_confirm", c -> resend(s.byLogin(c.str("login")), ApiError.LOGIN_NOT_FOUND));
        table.put("auth/resend_confirm_social", c -> resend(social(c), ApiError.SOCIAL_NOT_FOUND));
        table.put("auth/password_recovery_start", this::passwordRecovery);
        table.put("auth/social_network_authenticate", this::socialAuthenticate);
        table.put("auth/generate_numbers", this::generateNumbers);
        table.put("auth/get_android_latest_version", c -> s.latestAndroidVersion);
        table.put("auth/countries", c -> countries());
    }

    private Object authenticate(ApiCall c) throws ApiError {
        User u = s.byLogin(c.str("login"));
        String password = c.str("password");
        if (u == null || password == null || !password.equals(u.password)) {
            throw new ApiError(ApiError.WRONG_LOGIN, "Wrong login or password");
        }
        if (!u.activated) throw ApiError.notActivated(u);
        return s.login(u);
    }

    private Object logout(ApiCall c) {
        if (c.token() != null) s.dropSession(c.token());
        return null;
    }

    /** Creates a not yet activated account, issues its activation code and signs it in. */
    private Object register(ApiCall c) throws ApiError {
        User u = newAccount(c, true);
        u.activationCode = s.newCode();
        s.send(u.email, "activation", u.activationCode);
        return s.login(u);
    }

    /** Checks SignupPersonalData; with create, also stores the new account. */
    private User newAccount(ApiCall c, boolean create) throws ApiError {
        String type = switch (c.integer("type", 0)) {
            case 1 -> "business";
            case 2 -> "individual";
            case 3 -> "social";
            default -> throw new ApiError(ApiError.BAD_INPUT, "Unknown account type");
        };
        String email = c.need("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new ApiError(ApiError.BAD_INPUT, "Wrong e-mail");
        if (s.byEmail(email) != null) throw new ApiError(ApiError.EMAIL_TAKEN, "E-mail is already registered");
        String number = Views.digits(c.str("number"));
        if (number != null && !number.isEmpty()) {
            if (!number.matches("\\d+")) throw new ApiError(ApiError.BAD_INPUT, "Number must be digits");
            if (s.byNumber(number) != null) throw new ApiError(ApiError.NUMBER_TAKEN, "Number is already registered");
        }
        JsonObject social = c.object("social_network");
        String socialToken = social == null || !social.has("access_token") || !social.get("access_token").isJsonPrimitive()
                ? null : social.get("access_token").getAsString();
        int socialType = 0;
        try {
            if (socialToken != null && social.has("type")) socialType = social.get("type").getAsInt();
        } catch (RuntimeException e) {
            throw new ApiError(ApiError.BAD_INPUT, "Wrong social network type");
        }
        if (socialToken != null && s.bySocial(socialType, socialToken) != null) {
            throw new ApiError(ApiError.SOCIAL_TAKEN, "Social network account is already registered");
        }
        String password = c.str("password");
        if (password == null || password.isEmpty()) {
            if (socialToken == null) throw new ApiError(ApiError.BAD_INPUT, "Missing password");
        } else {
            UserRoutines.checkPassword(password, null);
        }
        if (!create) return null;
        User u = s.create();
        u.apply(c.input);
        u.type = type;
        u.email = email;
        u.number = number == null || number.isEmpty() ? s.freshNumber() : number;
        u.password = password == null || password.isEmpty() ? s.newPassword() : password;
        if (socialToken != null) {
            u.socialType = socialType;
            u.socialToken = socialToken;
        }
        return u;
    }

    private Object activate(ApiCall c) throws ApiError {
        String code = c.need("code");
        for (User u : s.users()) {
            if (!u.activated && code.equals(u.activationCode)) {
                u.activated = true;
                u.activationCode = null;
                return s.login(u);
            }
        }
        throw new ApiError(ApiError.WRONG_ACTIVATION_CODE, "Wrong activation code");
    }

    private Object resend(User u, int notFound) throws ApiError {
        if (u == null) throw new ApiError(notFound, "Account not found");
        if (u.activated) throw new ApiError(ApiError.ALREADY_ACTIVATED, "Account is already activated");
        s.send(u.email, "activation", u.activationCode);
        return null;
    }

    private User social(ApiCall c) throws ApiError {
        return s.bySocial(c.integer("type", 0), c.str("access_token"));
    }

    /** Gives the account a new generated password and mails it to the user. */
    private Object passwordRecovery(ApiCall c) throws ApiError {
        User u = s.byLogin(c.need("login"));
        if (u == null) throw new ApiError(ApiError.LOGIN_NOT_FOUND, "Account not found");
        u.password = s.newPassword();
        s.send(u.email, "password_recovery", u.password);
        return null;
    }

    private Object socialAuthenticate(ApiCall c) throws ApiError {
        User u = social(c);
        if (u == null) throw new ApiError(ApiError.SOCIAL_NOT_FOUND, "No account for this social network");
        if (!u.activated) throw ApiError.notActivated(u);
        return s.login(u);
    }

    private Object generateNumbers(ApiCall c) {
        JsonArray numbers = new JsonArray();
        for (int i = 0; i < 5; i++) numbers.add(s.freshNumber());
        JsonObject r = new JsonObject();
        r.add("numbers", numbers);
        return r;
    }

    private static JsonObject countries() {
        JsonArray list = new JsonArray();
        for (String[] row : COUNTRIES) {
            JsonObject country = new JsonObject();
            country.addProperty("id", row[0]);
            country.addProperty("name", row[1]);
            country.addProperty("code", row[2]);
            country.addProperty("phone_code", row[3]);
            JsonArray states = new JsonArray();
            for (int i = 4; i < row.length; i++) states.add(row[i]);
            country.add("states", states);
            list.add(country);
        }
        JsonObject r = new JsonObject();
        r.add("countries", list);
        return r;
    }
}
