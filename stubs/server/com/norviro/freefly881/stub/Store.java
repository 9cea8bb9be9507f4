// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. All server state in memory: accounts, session tokens, stored files
// (audio, images), issued numbers, sent messages (codes, invites) and the append-only call logs.
package com.norviro.freefly881.stub;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {
    /** A stored file served by GET /files/{name}. */
    record StoredFile(byte[] data, String contentType) { }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Set<String> issuedNumbers = new HashSet<>();
    final List<FreeFlyServer.Sent> sent = new ArrayList<>();
    final List<FreeFlyServer.Logged> logs = new ArrayList<>();
    String latestAndroidVersion = "1.0";
    String filesBase = "http://127.0.0.1/files/";
    private int nextId = 1;
    private int nextFile = 1;

    // ---- accounts

    User create() {
        User u = new User(nextId++);
        users.put(u.id, u);
        return u;
    }

    void delete(User u) {
        users.remove(u.id);
        sessions.values().removeIf(id -> id == u.id);
        for (VoiceMail m : u.inbox) files.remove(m.fileName());
        for (VoiceMail m : u.outbox) files.remove(m.fileName());
        if (u.image != null) files.remove(u.image);
        for (User other : users.values()) other.contacts.remove(u.id);
    }

    Iterable<User> users() {
        return users.values();
    }

    User byId(int id) {
        return users.get(id);
    }

    User byNumber(String number) {
        String n = Views.digits(number);
        if (n == null || n.isEmpty()) return null;
        for (User u : users.values()) if (n.equals(u.number)) return u;
        return null;
    }

    /** A phone-book number: an account's FreeFly number, or else its mobile phone. */
    User byPhone(String number) {
        User u = byNumber(number);
        String n = Views.digits(number);
        if (u != null || n == null || n.isEmpty()) return u;
        for (User m : users.values()) if (n.equals(m.mobilePhone)) return m;
        return null;
    }

    User byEmail(String email) {
        if (email == null || email.isBlank()) return null;
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** Login by FreeFly number or by e-mail. */
    User byLogin(String login) {
        if (login == null) return null;
        return login.contains("@") ? byEmail(login) : byNumber(login);
    }

    User bySocial(int type, String token) {
        if (token == null) return null;
        for (User u : users.values()) {
            if (u.socialType != null && u.socialType == type && token.equals(u.socialToken)) return u;
        }
        return null;
    }

    // ---- sessions and codes

    JsonObject login(User u) {
        return Views.login(this, u, newSession(u));
    }

    String newSession(User u) {
        String token = randomHex(32);
        sessions.put(token, u.id);
        return token;
    }

    User session(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    void dropSession(String token) {
        sessions.remove(token);
    }

    void dropSessions(User u) {
        sessions.values().removeIf(id -> id == u.id);
    }

    /** A six-digit code (activation, removal). */
    String newCode() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
    }

    String newPassword() {
        return "p" + randomHex(11);
    }

    /** A FreeFly number nobody has and that was not handed out before: 881 and nine digits. */
    String freshNumber() {
        while (true) {
            String n = String.format(Locale.ROOT, "881%09d", random.nextInt(1_000_000_000));
            if (byNumber(n) == null && issuedNumbers.add(n)) return n;
        }
    }

    void send(String to, String kind, String text) {
        sent.add(new FreeFlyServer.Sent(to, kind, text));
    }

    void log(String routine, User u, JsonObject input) {
        logs.add(new FreeFlyServer.Logged(routine, u == null ? null : u.number, input.deepCopy(), System.currentTimeMillis()));
    }

    private String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    // ---- files

    /** Stores data under a fresh name like vm_3.wav; the extension comes from the uploaded name. */
    String saveFile(String prefix, String uploadName, String fallbackExt, byte[] data, String contentType) {
        String ext = fallbackExt;
        if (uploadName != null) {
            int dot = uploadName.lastIndexOf('.');
            String candidate = dot < 0 ? "" : uploadName.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (candidate.matches("[a-z0-9]{1,5}")) ext = candidate;
        }
        String name = prefix + "_" + (nextFile++) + "." + ext;
        files.put(name, new StoredFile(data.clone(), typeOf(ext, contentType)));
        return name;
    }

    StoredFile file(String name) {
        return files.get(name);
    }

    void deleteFile(String name) {
        if (name != null) files.remove(name);
    }

    String url(String fileName) {
        return filesBase + fileName;
    }

    private static String typeOf(String ext, String given) {
        switch (ext) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "amr": return "audio/amr";
            case "3gp": return "audio/3gpp";
            case "m4a": case "aac": return "audio/mp4";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            default: return given != null ? given : "application/octet-stream";
        }
    }

    // ---- voice mail delivery

    /** Puts a voice mail into the inbox of toNumber unless the caller is on that user's black list. */
    String deliver(User to, String fromNumber, long date, int lengthSeconds, String fileName) {
        if (to.blackList.contains(Views.digits(fromNumber))) {
            files.remove(fileName);
            return null;
        }
        to.inbox.add(new VoiceMail(Views.digits(fromNumber), date, 0, lengthSeconds, fileName));
        return fileName;
    }

    /** Moves scheduled voice mails whose delivery time has come into their targets' inboxes. */
    void deliverDue(long now) {
        for (User sender : new ArrayList<>(users.values())) {
            for (Iterator<VoiceMail> it = sender.outbox.iterator(); it.hasNext(); ) {
                VoiceMail m = it.next();
                if (m.delivery() > now) continue;
                it.remove();
                User target = byNumber(m.peer());
                if (target != null) deliver(target, sender.number, m.delivery(), m.lengthSeconds(), m.fileName());
                else files.remove(m.fileName());
            }
        }
    }
}
