// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. An in-memory HTTP server on 127.0.0.1: POST {baseUrl}/{routine} answers
// the JSON envelope {"result":...,"errors":...}; GET /files/{name} serves the audio and images whose
// absolute URLs it hands out. The public methods below play what reaches a user outside the app
// (codes by e-mail/SMS, a caller leaving a voice mail) and let tests read what the server received.
package com.norviro.freefly881.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FreeFlyServer {
    /** A message the server sent outside the app: kind is activation, removal, password_recovery or invite. */
    public record Sent(String to, String kind, String text) { }

    /** One received report (call/data, call/android_reject, log/call): sender's number and the input JSON. */
    public record Logged(String routine, String from, JsonObject input, long receivedAt) { }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Store store = new Store();
    private final Map<String, Routine> routines = new TreeMap<>();
    private HttpServer http;
    private ExecutorService executor;

    public FreeFlyServer() {
        new AuthRoutines(store).addTo(routines);
        new UserRoutines(store).addTo(routines);
        new ContactRoutines(store).addTo(routines);
        new BlackListRoutines().addTo(routines);
        new VoiceMailRoutines(store).addTo(routines);
        new CallRoutines(store).addTo(routines);
    }

    /** Local run: starts on a free port (or the port given) and prints the base URL. */
    public static void main(String[] args) throws IOException {
        FreeFlyServer server = new FreeFlyServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    // ---- lifecycle

    public void start() throws IOException {
        start(0);
    }

    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handleApi);
        http.createContext("/files/", this::handleFile);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "freefly-stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        synchronized (store) {
            store.filesBase = root() + "/files/";
        }
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
        executor = null;
    }

    /** http://127.0.0.1:{port}/api ; routines are baseUrl() + "/" + routine. */
    public String baseUrl() {
        return root() + "/api";
    }

    private String root() {
        if (http == null) throw new IllegalStateException("server not started");
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- HTTP

    private void handleApi(HttpExchange ex) throws IOException {
        JsonObject envelope;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String routine = ex.getRequestURI().getPath().substring("/api/".length()).replaceAll("/+$", "");
            envelope = envelope(call(ex.getRequestMethod(), routine, ex.getRequestHeaders().getFirst("Content-Type"), body));
        } catch (ApiError e) {
            envelope = envelope(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            envelope = envelope(new ApiError(ApiError.INTERNAL, "Internal error: " + e));
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement call(String method, String routine, String contentType, byte[] body) throws ApiError {
        if (!"POST".equalsIgnoreCase(method)) throw new ApiError(ApiError.BAD_INPUT, "Use POST");
        Routine r = routines.get(routine);
        if (r == null) throw new ApiError(ApiError.UNKNOWN_ROUTINE, "Unknown routine: " + routine);
        ApiCall call = ApiCall.parse(routine, contentType, body);
        synchronized (store) {
            store.deliverDue(System.currentTimeMillis());
            if (!routine.startsWith("auth/")) {
                call.user = store.session(call.token());
                if (call.user == null) throw new ApiError(ApiError.SESSION_EXPIRED, "Session expired");
            }
            return GSON.toJsonTree(r.handle(call));
        }
    }

    private static JsonObject envelope(JsonElement result) {
        JsonObject env = new JsonObject();
        env.add("result", result == null ? JsonNull.INSTANCE : result);
        env.add("errors", JsonNull.INSTANCE);
        return env;
    }

    private static JsonObject envelope(ApiError e) {
        JsonArray errors = new JsonArray();
        for (ApiError.Problem p : e.problems) {
            JsonObject o = new JsonObject();
            o.addProperty("code", p.code());
            o.addProperty("message", p.message());
            errors.add(o);
        }
        JsonObject env = new JsonObject();
        env.add("result", e.result == null ? JsonNull.INSTANCE : e.result);
        env.add("errors", errors);
        if (e.extra != null) e.extra.entrySet().forEach(en -> env.add(en.getKey(), en.getValue()));
        return env;
    }

    private void handleFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Store.StoredFile file;
        synchronized (store) {
            file = store.file(name);
        }
        if (file == null || !"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, file.contentType(), file.data());
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    // ---- test side: seeding and what reaches a user outside the app

    /** Adds an activated account; type is "business", "individual" or "social". Answers its id. */
    public String addUser(String number, String email, String password, String firstName, String lastName, String type) {
        synchronized (store) {
            String n = Views.digits(number);
            if (store.byNumber(n) != null || store.byEmail(email) != null) {
                throw new IllegalArgumentException("number or e-mail already registered");
            }
            User u = store.create();
            u.number = n;
            u.email = email;
            u.password = password;
            u.firstName = firstName;
            u.lastName = lastName;
            u.type = type == null ? "individual" : type;
            u.activated = true;
            return String.valueOf(u.id);
        }
    }

    /** Changes profile fields of an account, with the keys of user/update_profile (e.g. hideMe, countryId, company). */
    public void updateProfile(String emailOrNumber, JsonObject fields) {
        synchronized (store) {
            user(emailOrNumber).apply(fields);
        }
    }

    /** Links a social network sign-in (type as in SocialNetworkType, access token) to an account. */
    public void linkSocialNetwork(String emailOrNumber, int type, String accessToken) {
        synchronized (store) {
            User u = user(emailOrNumber);
            u.socialType = type;
            u.socialToken = accessToken;
        }
    }

    /** The pending activation code, as the user would read it in the e-mail; null once activated. */
    public String activationCode(String emailOrNumber) {
        synchronized (store) {
            return user(emailOrNumber).activationCode;
        }
    }

    /** The account-removal code sent by user/send_remove_code; null if none was asked for. */
    public String removalCode(String number) {
        synchronized (store) {
            return user(number).removalCode;
        }
    }

    /**
     * A caller left a voice mail for toNumber (what a SIP call to voice mail does). Answers the
     * stored file name, or null when the caller is on the recipient's black list.
     */
    public String leaveVoiceMail(String toNumber, String fromNumber, int lengthSeconds, byte[] audio) {
        synchronized (store) {
            String name = store.saveFile("vm", null, "wav", audio, "audio/wav");
            return store.deliver(user(toNumber), fromNumber, System.currentTimeMillis(), lengthSeconds, name);
        }
    }

    /** Makes a token unknown, so the next call with it gets error 6. */
    public void expireSession(String token) {
        synchronized (store) {
            store.dropSession(token);
        }
    }

    /** Makes every session token of the account unknown (error 6 on the next call). */
    public void expireSessions(String emailOrNumber) {
        synchronized (store) {
            store.dropSessions(user(emailOrNumber));
        }
    }

    /** The version auth/get_android_latest_version answers (default "1.0"). */
    public void setLatestAndroidVersion(String version) {
        synchronized (store) {
            store.latestAndroidVersion = version;
        }
    }

    // ---- test side: read access

    /** The account as user/profile shows it; null if there is no such account (e.g. after deletion). */
    public JsonObject profile(String emailOrNumber) {
        synchronized (store) {
            User u = store.byLogin(emailOrNumber);
            return u == null ? null : Views.profile(store, u);
        }
    }

    public List<String> contactNumbers(String emailOrNumber) {
        synchronized (store) {
            List<String> numbers = new ArrayList<>();
            for (int id : user(emailOrNumber).contacts) {
                User c = store.byId(id);
                if (c != null) numbers.add(c.number);
            }
            return numbers;
        }
    }

    public List<String> blackList(String emailOrNumber) {
        synchronized (store) {
            return List.copyOf(user(emailOrNumber).blackList);
        }
    }

    public List<VoiceMail> inbox(String emailOrNumber) {
        synchronized (store) {
            store.deliverDue(System.currentTimeMillis());
            return List.copyOf(user(emailOrNumber).inbox);
        }
    }

    /** Scheduled voice mails not delivered yet. */
    public List<VoiceMail> outbox(String emailOrNumber) {
        synchronized (store) {
            store.deliverDue(System.currentTimeMillis());
            return List.copyOf(user(emailOrNumber).outbox);
        }
    }

    /** A stored file (voice mail audio, scheduled audio, image) by name; null if gone. */
    public byte[] file(String fileName) {
        synchronized (store) {
            Store.StoredFile f = store.file(fileName);
            return f == null ? null : f.data().clone();
        }
    }

    /** The last uploaded profile image; null if none. */
    public byte[] image(String emailOrNumber) {
        synchronized (store) {
            String name = user(emailOrNumber).image;
            return name == null ? null : file(name);
        }
    }

    /** The uploaded greeting message; null while the default greeting is in use. */
    public byte[] greeting(String emailOrNumber) {
        synchronized (store) {
            byte[] g = user(emailOrNumber).greeting;
            return g == null ? null : g.clone();
        }
    }

    public String pushToken(String emailOrNumber) {
        synchronized (store) {
            return user(emailOrNumber).pushToken;
        }
    }

    public String pushPlatform(String emailOrNumber) {
        synchronized (store) {
            return user(emailOrNumber).pushPlatform;
        }
    }

    /** Reports received by a routine (call/data, call/android_reject, log/call), oldest first. */
    public List<Logged> logs(String routine) {
        synchronized (store) {
            return store.logs.stream().filter(l -> l.routine().equals(routine)).toList();
        }
    }

    /** Everything sent by e-mail or SMS (codes, password recovery, invitations), oldest first. */
    public List<Sent> sent() {
        synchronized (store) {
            return List.copyOf(store.sent);
        }
    }

    private User user(String emailOrNumber) {
        User u = store.byLogin(emailOrNumber);
        if (u == null) throw new IllegalArgumentException("no account for " + emailOrNumber);
        return u;
    }
}
