// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. The user/* routines: profile and avatar, password, account removal, push
// token, e-mail and mobile changes, greeting message.
package com.norviro.freefly881.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class UserRoutines {
    private final Store s;

    UserRoutines(Store s) {
        this.s = s;
    }

    void addTo(Map<String, Routine> table) {
        table.put("user/profile", c -> Views.profile(s, c.user));
        table.put("user/update_profile", this::updateProfile);
        table.put("user/update_password", this::updatePassword);
        table.put("user/send_remove_code", this::sendRemoveCode);
        table.put("user/delete_account", this::deleteAccount);
        table.put("user/update_push_notifications_token", this::updatePushToken);
        table.put("user/change_email", this::changeEmail);
        table.put("user/change_mobile_phone", this::changeMobilePhone);
        table.put("user/save_greeting_message", this::saveGreeting);
    }

    /** Password rules; every broken rule is reported, in code order (43-47). */
    static void checkPassword(String password, String old) throws ApiError {
        List<ApiError.Problem> problems = new ArrayList<>();
        if (password.length() < 8) problems.add(new ApiError.Problem(ApiError.PASSWORD_TOO_SHORT, "Password is shorter than 8 characters"));
        if (password.length() > 20) problems.add(new ApiError.Problem(ApiError.PASSWORD_TOO_LONG, "Password is longer than 20 characters"));
        if (password.chars().anyMatch(Character::isWhitespace)) problems.add(new ApiError.Problem(ApiError.PASSWORD_HAS_SPACE, "Password contains white space"));
        if (password.chars().anyMatch(ch -> !Character.isWhitespace(ch) && (ch < 0x21 || ch > 0x7e))) {
            problems.add(new ApiError.Problem(ApiError.PASSWORD_NOT_ASCII, "Password may hold only printable ASCII characters"));
        }
        if (password.equals(old)) problems.add(new ApiError.Problem(ApiError.PASSWORD_SAME_AS_OLD, "New password equals the old one"));
        if (!problems.isEmpty()) throw new ApiError(problems, null, null);
    }

    private Object updateProfile(ApiCall c) {
        c.user.apply(c.input);
        Multipart.Part image = c.files.get("image");
        if (image != null) {
            s.deleteFile(c.user.image);
            c.user.image = s.saveFile("img", image.fileName(), "jpg", image.data(), image.contentType());
        }
        return null;
    }

    private Object updatePassword(ApiCall c) throws ApiError {
        if (!c.user.password.equals(c.str("old_password"))) throw new ApiError(ApiError.WRONG_OLD_PASSWORD, "Wrong old password");
        String password = c.need("new_password");
        checkPassword(password, c.user.password);
        c.user.password = password;
        return null;
    }

    private Object sendRemoveCode(ApiCall c) {
        c.user.removalCode = s.newCode();
        s.send(c.user.mobilePhone != null ? c.user.mobilePhone : c.user.email, "removal", c.user.removalCode);
        return null;
    }

    private Object deleteAccount(ApiCall c) throws ApiError {
        String code = c.str("code");
        if (code == null || !code.trim().equals(c.user.removalCode)) throw new ApiError(ApiError.WRONG_REMOVAL_CODE, "Wrong removal code");
        s.delete(c.user);
        return null;
    }

    private Object updatePushToken(ApiCall c) throws ApiError {
        c.user.pushToken = c.need("token");
        c.user.pushPlatform = c.str("platform");
        return null;
    }

    /** The login must name the signed-in account (its e-mail or number). */
    private void checkLogin(ApiCall c) throws ApiError {
        if (s.byLogin(c.str("login")) != c.user) throw new ApiError(ApiError.WRONG_LOGIN, "Wrong login or password");
    }

    private Object changeEmail(ApiCall c) throws ApiError {
        checkLogin(c);
        String email = c.need("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new ApiError(ApiError.BAD_INPUT, "Wrong e-mail");
        User owner = s.byEmail(email);
        if (owner != null && owner != c.user) throw new ApiError(ApiError.EMAIL_TAKEN, "E-mail is already registered");
        c.user.email = email;
        return null;
    }

    private Object changeMobilePhone(ApiCall c) throws ApiError {
        checkLogin(c);
        c.user.mobilePhone = Views.digits(c.need("mobilePhone"));
        return null;
    }

    /** With a "file" part the greeting is replaced; without one the default greeting is back. */
    private Object saveGreeting(ApiCall c) {
        Multipart.Part file = c.files.get("file");
        c.user.greeting = file == null ? null : file.data().clone();
        return null;
    }
}
