/*
 * Each request runs through handle, which strips any leading /app/{segment} prefix and routes by
 * path; a thrown ApiError becomes a JSON body with errorCode, errorMessage and numberUserId, but
 * the platform branch turns it into plain text starting with #error#. Logins and activated
 * registrations issue a random UUID token that expires after tokenLifetimeMillis, and every inbox
 * endpoint outside the open list needs that token in the appToken header. Platform signing takes
 * several calls in a fixed order: a prepare call stores a temporal id for each INBOX request, and
 * a platform session collects a certificate. Next, an RSA PKCS#1 signature over the SHA-256 of the
 * request's first signed attachment must verify, which yields a signature id. completeSignature
 * then accepts that id only for the same request and caller, before markSigned moves the request
 * to COMPLETED. The web (fortress), one-time code and cosign flows each check their own code,
 * password or PIN before the same markSigned step.
 */
package com.talvivan.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.DigestInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;

/**
 * Stand-in for the signing inbox server and the remote signing platform the app talks to, which
 * are not available here. One HTTP server on 127.0.0.1: the inbox REST API under /api (also under
 * /app/{filter}/api), the platform under /platform, the web login and signing pages under
 * /fortress, and plain downloads under /download. State is in memory, seeded from a JSON file.
 * Start it with {@code java ... com.talvivan.standin.StandInServer PORT [seed.json]}.
 */
public class StandInServer {

    public static final String VERSION = "3.4.0";
    private static final Pattern APP_PREFIX = Pattern.compile("^/app/[^/]+");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The form the app reads comment dates in. */
    private static final java.time.format.DateTimeFormatter COMMENT_DATE = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yy HH:mm");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonObject seed;
    private HttpServer server;
    private String base;

    // ---- state
    final Map<Long, JsonObject> users = new ConcurrentHashMap<>();
    final Map<Long, JsonObject> requests = new ConcurrentHashMap<>();
    final Map<String, Long> tokens = new ConcurrentHashMap<>();
    final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    final Map<String, Long> pushTokens = new ConcurrentHashMap<>();
    final Map<String, Long> fortressLoginCodes = new ConcurrentHashMap<>();
    final Map<String, JsonObject> fortressSessions = new ConcurrentHashMap<>();
    final Map<String, JsonObject> otpOperations = new ConcurrentHashMap<>();
    final Map<String, long[]> temporalIds = new ConcurrentHashMap<>();
    final Map<String, JsonObject> platformSessions = new ConcurrentHashMap<>();
    final Map<String, String> signatures = new ConcurrentHashMap<>();
    final Map<Long, String> loginCodes = new ConcurrentHashMap<>();
    private volatile String lastOtpOperation;
    private final KeyPair platformKeys;
    private final X509Certificate platformCertificate;
    private long nextId = 1000;
    private long tokenLifetimeMillis;

    public StandInServer(JsonObject seed) throws Exception {
        this.seed = seed;
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("idUser").getAsLong(), user.getAsJsonObject().deepCopy());
        }
        for (JsonElement request : seed.getAsJsonArray("requests")) {
            requests.put(request.getAsJsonObject().get("id").getAsLong(), request.getAsJsonObject().deepCopy());
        }
        tokenLifetimeMillis = seed.get("tokenLifetimeMinutes").getAsLong() * 60_000L;
        platformKeys = Certificates.newKeyPair();
        platformCertificate = Certificates.selfSigned(platformKeys, "CN=Stand-in signing platform");
    }

    public static StandInServer fromSeed(InputStream in) throws Exception {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new StandInServer(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    /** The default seed shipped beside this class. */
    public static StandInServer withDefaultSeed() throws Exception {
        return fromSeed(StandInServer.class.getResourceAsStream("seed.json"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = args.length > 1 ? fromSeed(Files.newInputStream(Paths.get(args[1]))) : withDefaultSeed();
        server.start(port);
        System.out.println("Stand-in server at " + server.getBaseUrl());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String getBaseUrl() {
        return base;
    }

    /** The app version the server requires from now on, and where to get it. */
    public void setMinimumAndroidVersion(String version, String url) {
        seed.getAsJsonObject("settings").addProperty("androidMinVersion", version);
        seed.getAsJsonObject("settings").addProperty("androidUrl", url);
    }

    /** Reports an older server version, so that the app takes its legacy calls (all served here). */
    public void setVersion(String version) {
        seed.getAsJsonObject("settings").addProperty("version", version);
    }

    /** New users must wait for an administrator before they can log in. */
    public void requireAdminValidation() {
        seed.getAsJsonObject("settings").addProperty("newUsersAdminValidationRequired", true);
    }

    /** Makes issued tokens expire after this many milliseconds (the server's session length). */
    public void setTokenLifetimeMillis(long millis) {
        tokenLifetimeMillis = millis;
    }

    // ------------------------------------------------------------------------------------- HTTP

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class ApiError extends Exception {
        final int status;
        final int code;
        final String numberUserId;

        ApiError(int status, int code, String message, String numberUserId) {
            super(message);
            this.status = status;
            this.code = code;
            this.numberUserId = numberUserId;
        }

        ApiError(int status, int code, String message) {
            this(status, code, message, null);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = APP_PREFIX.matcher(exchange.getRequestURI().getPath()).replaceFirst("");
            byte[] body = readAll(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            if (path.startsWith("/api/")) {
                reply = api(method, path.substring(5), exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/platform/")) {
                reply = platform(path.substring(10), exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/fortress/")) {
                reply = fortress(method, path.substring(10), query(exchange.getRequestURI().getRawQuery()),
                        query(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/ip")) {
                reply = text(exchange.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.startsWith("/download/")) {
                reply = download(path.substring(10));
            } else {
                reply = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", e.code);
            error.addProperty("errorMessage", e.getMessage());
            error.addProperty("numberUserId", e.numberUserId);
            reply = new Reply(e.status, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", 0);
            error.addProperty("errorMessage", String.valueOf(e));
            reply = new Reply(500, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.put(key, value);
        }
        return values;
    }

    private Reply json(Object value) {
        String text = value instanceof JsonElement ? value.toString() : gson.toJson(value);
        return new Reply(200, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private Reply ok() {
        return json(new JsonObject());
    }

    private static Reply text(String text) {
        return new Reply(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    // -------------------------------------------------------------------------------- inbox API

    private Reply api(String method, String path, HttpExchange exchange, String body) throws Exception {
        String[] p = path.split("/");
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        boolean open = path.equals("instances") || path.equals("config") || path.equals("digitalizedEnabled")
                || path.equals("rejectReasons") || path.equals("timezones") || path.equals("languages")
                || path.equals("user") || path.startsWith("user/login")
                // a logged-out device removes its own push token: the token names the device
                || path.equals("push/remove");
        Long caller = open ? null : authorize(exchange.getRequestHeaders().getFirst("appToken"));

        switch (path) {
            case "instances":
                return json(instances());
            case "config":
                return json(settings());
            case "digitalizedEnabled": {
                JsonObject value = new JsonObject();
                value.addProperty("value", String.valueOf(settings().get("platformDigitalizedEnabled").getAsBoolean()));
                return json(value);
            }
            case "rejectReasons":
                return json(seed.get("rejectReasons"));
            case "timezones":
                return json(seed.get("timezones"));
            case "languages":
                return json(seed.get("languages"));
            case "user":
                return json(register(in));
            case "user/login":
                return json(login(str(in, "user"), str(in, "fortressCode") != null ? str(in, "fortressCode") : str(in, "password")));
            case "user/login/fortress":
                return json(fortressLogin(str(in, "password"), str(in, "user")));
            case "user/login/fortress-url":
                return json(url(base + "/fortress/login"));
            case "requests":
                return json(list(caller, in.get("idUser").getAsLong(), str(in, "folderType"), longOrNull(in, "idEntity"),
                        longOrNull(in, "minimumId"), in.has("pageSize") && !in.get("pageSize").isJsonNull() ? in.get("pageSize").getAsInt() : 20));
            case "requests/detail":
                return json(detail(caller, Long.parseLong(str(in, "requestId"))));
            case "requests/approval":
                return json(approve(caller, ids(in, "requestIds")));
            case "requests/preparesign/platform":
            case "requests/preparesign/platform/digitalized":
                return json(prepareTemporal(caller, ids(in, "requestIds")));
            case "requests/sign/platform":
            case "requests/sign/platform/digitalized": {
                for (JsonElement info : in.getAsJsonArray("requestsSignInfo")) {
                    completeSignature(caller, info.getAsJsonObject().get("requestId").getAsLong(), str(info.getAsJsonObject(), "signId"),
                            path.endsWith("digitalized") ? "platform-digitalized" : "platform");
                }
                return ok();
            }
            case "requests/preparesign/fortress":
                return json(prepareFortress(caller, ids(in, in.has("requestIds") ? "requestIds" : "requestsIds"), str(in, "returnUrl")));
            case "requests/sign/fortress":
                return json(signFortress(caller, ids(in, "requestsIds"), str(in, "authorizationCode")));
            case "requests/preparesign/otpsms":
            case "requests/preparesign/otpmail":
                return json(prepareOtp(caller, in.has("requestId") && !in.get("requestId").isJsonNull()
                        ? List.of(in.get("requestId").getAsLong()) : ids(in, "requestsIds"), path.endsWith("otpsms") ? "sms" : "mail"));
            case "requests/sign/otpsms":
                return json(signOtp(caller, str(in, "operationCode"), str(in, "smsCode")));
            case "requests/preparesign/cosign":
                return json(prepareCosign(str(in, "userCode"), str(in, "password")));
            case "requests/sign/cosign":
                return json(signCosign(caller, ids(in, "requestsId"), str(in, "userCode"), str(in, "password"),
                        str(in, "certificate"), str(in, "smsCode")));
            case "push/register":
                pushTokens.put(str(in, "token"), Long.parseLong(str(in, "userId")));
                return ok();
            case "push/remove":
                pushTokens.remove(str(in, "token"));
                return ok();
            default:
                break;
        }
        // paths with parameters
        if (path.startsWith("user/login/fortress-url/")) {
            return json(url(base + "/fortress/login?user=" + p[3]));
        }
        if (path.startsWith("user/login/fortress/")) {
            return json(fortressLogin(p[3], null));
        }
        if (path.startsWith("user/login/mail/") || path.startsWith("user/login/sms/")) {
            long id = Long.parseLong(p[3]);
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            loginCodes.put(id, code);
            System.out.println("[stand-in] second factor code for user " + id + " by " + p[2] + ": " + code);
            JsonObject otp = new JsonObject();
            otp.addProperty("otpCode", code);
            return json(otp);
        }
        if (path.startsWith("user/login/")) {
            return json(loginByNumberUserId(p[2]));
        }
        if (path.startsWith("requests/countByUser/")) {
            return json(counts(caller));
        }
        if (path.startsWith("downloadlastsigneddocument/")) {
            return file(findFile(p[1]));
        }
        if (path.startsWith("request/") && path.endsWith("/downloadSignedDocument")) {
            JsonObject request = owned(caller, Long.parseLong(p[1]));
            return file(request.getAsJsonArray("signedAttachments").get(0).getAsJsonObject());
        }
        if (path.startsWith("user/")) {
            long userId = Long.parseLong(p[1]);
            if (userId != caller) {
                throw new ApiError(403, 88, "Token of another user");
            }
            String rest = path.substring(("user/" + p[1] + "/").length());
            if (rest.equals("requests/approval")) {
                return json(approve(caller, ids(in, "requests")));
            }
            if (rest.equals("requests/reject")) {
                return json(reject(caller, ids(in, "requests"), str(in, "message"), longOrNull(in, "rejectReasonId")));
            }
            if (rest.equals("requests/preSignature") || rest.equals("requests/preDigitalizedSignature")) {
                return json(prepareTemporal(caller, ids(in, "requests")));
            }
            if (rest.equals("requests/signature")) {
                for (JsonElement s : in.getAsJsonArray("signatures")) {
                    JsonObject signature = s.getAsJsonObject();
                    completeSignature(caller, signature.get("requestId").getAsLong(), str(signature, "talvivanSignatureId"),
                            signature.has("isDigitalized") && signature.get("isDigitalized").getAsBoolean() ? "platform-digitalized" : "platform");
                }
                return ok();
            }
            if (rest.startsWith("folders/")) {
                String[] f = rest.split("/");
                if (f.length == 2) {
                    return json(list(caller, userId, f[1], null, q.containsKey("minimumId") ? Long.valueOf(q.get("minimumId")) : null,
                            q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : 20));
                }
                long requestId = Long.parseLong(f[2]);
                if (f.length == 4 && f[3].equals("comment")) {
                    return json(comment(caller, requestId, str(in, "comment")));
                }
                return json(detail(caller, requestId));
            }
        }
        throw new ApiError(404, 0, "No such endpoint: " + method + " " + path);
    }

    /** The user id of a valid token; 88 for an unknown token, 89 for an expired one. */
    private Long authorize(String token) throws ApiError {
        Long user = token == null ? null : tokens.get(token);
        if (user == null) {
            throw new ApiError(401, 88, "Invalid token");
        }
        if (System.currentTimeMillis() > tokenExpiry.get(token)) {
            throw new ApiError(401, 89, "Expired token");
        }
        return user;
    }

    private JsonArray instances() {
        JsonArray list = seed.getAsJsonArray("instances").deepCopy();
        for (JsonElement instance : list) {
            JsonObject security = instance.getAsJsonObject().getAsJsonObject("securityConfig");
            if (security != null) {
                security.addProperty("talvivanURL", base + "/platform");
            }
        }
        return list;
    }

    private JsonObject settings() {
        JsonObject settings = seed.getAsJsonObject("settings").deepCopy();
        settings.addProperty("platformUrl", base + "/platform");
        if (!settings.has("version")) {
            settings.addProperty("version", VERSION);
        }
        return settings;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Long longOrNull(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : null;
    }

    private static List<Long> ids(JsonObject o, String key) throws ApiError {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            throw new ApiError(400, 0, "Missing " + key);
        }
        List<Long> ids = new ArrayList<>();
        for (JsonElement id : o.getAsJsonArray(key)) {
            ids.add(id.getAsLong());
        }
        return ids;
    }

    private static JsonObject url(String url) {
        JsonObject reply = new JsonObject();
        reply.addProperty("url", url);
        return reply;
    }

    // ---- users

    private JsonObject userInfo(JsonObject user, boolean issueToken) {
        JsonObject info = user.deepCopy();
        info.remove("login");
        info.remove("password");
        info.remove("cosignPassword");
        if (issueToken) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.get("idUser").getAsLong());
            tokenExpiry.put(token, System.currentTimeMillis() + tokenLifetimeMillis);
            info.addProperty("token", token);
        }
        return info;
    }

    private JsonObject findUser(String login) throws ApiError {
        for (JsonObject user : users.values()) {
            if (login != null && user.get("login").getAsString().equalsIgnoreCase(login.trim())) {
                return user;
            }
        }
        throw new ApiError(404, -3, "User not registered", login);
    }

    private JsonObject login(String login, String password) throws ApiError {
        if (login == null || login.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError(400, 1, "User and password are required");
        }
        JsonObject user = findUser(login);
        if (!user.get("password").getAsString().equals(password)) {
            throw new ApiError(401, 1, "Wrong user or password");
        }
        return activeUserInfo(user);
    }

    private JsonObject activeUserInfo(JsonObject user) throws ApiError {
        if (!user.get("active").getAsBoolean()) {
            throw new ApiError(403, 50, "User waiting for validation");
        }
        return userInfo(user, true);
    }

    private JsonObject fortressLogin(String code, String login) throws ApiError {
        Long userId = code == null ? null : fortressLoginCodes.remove(code);
        if (userId == null || (login != null && !users.get(userId).get("login").getAsString().equalsIgnoreCase(login))) {
            throw new ApiError(401, 1, "Unknown or used authorization code");
        }
        return activeUserInfo(users.get(userId));
    }

    private JsonObject loginByNumberUserId(String numberUserId) throws ApiError {
        for (JsonObject user : users.values()) {
            if (numberUserId.equalsIgnoreCase(str(user, "nifCif"))) {
                return activeUserInfo(user);
            }
        }
        throw new ApiError(404, 51, "Certificate holder not registered", numberUserId);
    }

    private synchronized JsonObject register(JsonObject registration) throws ApiError {
        String nif = str(registration, "nifCif");
        String email = str(registration, "email");
        if (nif == null || email == null || str(registration, "name") == null || str(registration, "password") == null) {
            throw new ApiError(400, 2, "Name, e-mail, id and password are required");
        }
        for (JsonObject user : users.values()) {
            if (nif.equalsIgnoreCase(str(user, "nifCif")) || email.equalsIgnoreCase(str(user, "email"))) {
                throw new ApiError(409, 3, "User already registered");
            }
        }
        JsonObject user = new JsonObject();
        long id = ++nextId;
        user.addProperty("idUser", id);
        user.addProperty("login", email);
        for (String key : new String[]{"password", "email", "name", "surname1", "surname2", "nifCif", "phone", "defaultLocale", "timezone"}) {
            user.addProperty(key, str(registration, key));
        }
        user.addProperty("active", !seed.getAsJsonObject("settings").get("newUsersAdminValidationRequired").getAsBoolean());
        user.addProperty("idApplicationInstance", 1);
        user.add("entities", new JsonArray());
        user.add("allowedCerts", new JsonArray());
        user.addProperty("canViewWorkflow", true);
        user.addProperty("canSignWithFortress", true);
        user.addProperty("secondFactorAuthRequired", false);
        users.put(id, user);
        return userInfo(user, user.get("active").getAsBoolean());
    }

    public JsonObject getUser(long id) {
        return users.get(id);
    }

    public JsonObject findUserByNif(String nif) {
        for (JsonObject user : users.values()) {
            if (nif.equalsIgnoreCase(str(user, "nifCif"))) {
                return user;
            }
        }
        return null;
    }

    public Long getPushTokenOwner(String token) {
        return pushTokens.get(token);
    }

    public String getLoginCode(long userId) {
        return loginCodes.get(userId);
    }

    // ---- requests

    public JsonObject getRequest(long id) {
        return requests.get(id);
    }

    private JsonObject owned(Long caller, long requestId) throws ApiError {
        JsonObject request = requests.get(requestId);
        if (request == null || request.get("userId").getAsLong() != caller) {
            throw new ApiError(404, 4, "No such request: " + requestId);
        }
        return request;
    }

    private JsonObject notification(JsonObject request) {
        JsonObject item = new JsonObject();
        for (String key : new String[]{"id", "subject", "date", "message", "author", "unread", "timeStamp",
                "isSignatureAction", "isApprovalAction", "signatureLevel"}) {
            item.add(key, request.get(key));
        }
        return item;
    }

    private JsonArray list(Long caller, long userId, String folder, Long entityId, Long minimumId, int pageSize) throws ApiError {
        if (userId != caller) {
            throw new ApiError(403, 88, "Token of another user");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject request : requests.values()) {
            if (request.get("userId").getAsLong() == userId
                    && request.get("folder").getAsString().equalsIgnoreCase(folder)
                    && (entityId == null || entityId.equals(longOrNull(request, "entityId")))
                    && (minimumId == null || request.get("id").getAsLong() < minimumId)) {
                found.add(request);
            }
        }
        found.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = 0; i < found.size() && i < pageSize; i++) {
            page.add(notification(found.get(i)));
        }
        return page;
    }

    private JsonObject counts(Long caller) {
        int inbox = 0;
        int waiting = 0;
        int expired = 0;
        Map<Long, Integer> byEntity = new LinkedHashMap<>();
        for (JsonObject request : requests.values()) {
            if (request.get("userId").getAsLong() != caller) {
                continue;
            }
            String folder = request.get("folder").getAsString();
            if (folder.equals("INBOX")) {
                inbox++;
                Long entity = longOrNull(request, "entityId");
                if (entity != null) {
                    byEntity.merge(entity, 1, Integer::sum);
                }
            } else if (folder.equals("WAITING")) {
                waiting++;
            } else if (folder.equals("EXPIRED")) {
                expired++;
            }
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("inboxCount", inbox);
        counts.addProperty("waitingCount", waiting);
        counts.addProperty("expiredCount", expired);
        JsonArray entities = new JsonArray();
        for (Map.Entry<Long, Integer> entry : byEntity.entrySet()) {
            JsonObject count = new JsonObject();
            count.addProperty("entityId", entry.getKey());
            count.addProperty("count", entry.getValue());
            entities.add(count);
        }
        counts.add("inboxEntitiesCount", entities);
        return counts;
    }

    private JsonObject detail(Long caller, long requestId) throws ApiError {
        JsonObject request = owned(caller, requestId);
        request.addProperty("unread", false);
        JsonObject detail = notification(request);
        detail.add("annexedAttachments", names(request.getAsJsonArray("annexedAttachments")));
        detail.add("signedAttachments", names(request.getAsJsonArray("signedAttachments")));
        detail.add("comments", request.getAsJsonArray("comments").deepCopy());
        detail.add("userWorkflows", request.getAsJsonArray("userWorkflows").deepCopy());
        return detail;
    }

    private static JsonArray names(JsonArray files) {
        JsonArray out = new JsonArray();
        for (JsonElement f : files) {
            JsonObject file = new JsonObject();
            file.add("id", f.getAsJsonObject().get("id"));
            file.add("fileName", f.getAsJsonObject().get("fileName"));
            out.add(file);
        }
        return out;
    }

    private JsonObject comment(Long caller, long requestId, String text) throws ApiError {
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(400, 5, "Empty comment");
        }
        JsonObject request = owned(caller, requestId);
        JsonObject user = users.get(caller);
        JsonObject comment = new JsonObject();
        comment.addProperty("timeStamp", System.currentTimeMillis());
        comment.addProperty("author", str(user, "name") + " " + str(user, "surname1"));
        comment.addProperty("content", text);
        comment.addProperty("commentDate", java.time.LocalDateTime.now().format(COMMENT_DATE));
        request.getAsJsonArray("comments").add(comment);
        return detail(caller, requestId);
    }

    private void workflow(JsonObject request, long user, String status, String reason) {
        JsonObject step = new JsonObject();
        step.addProperty("status", status);
        step.addProperty("rejectReason", reason);
        step.addProperty("date", java.time.LocalDate.now().toString());
        step.addProperty("user", str(users.get(user), "name"));
        step.addProperty("timeStamp", System.currentTimeMillis());
        request.getAsJsonArray("userWorkflows").add(step);
    }

    private JsonObject pending(Long caller, long requestId) throws ApiError {
        JsonObject request = owned(caller, requestId);
        if (!request.get("folder").getAsString().equals("INBOX")) {
            throw new ApiError(409, 41, "Request " + requestId + " is not waiting for this user");
        }
        return request;
    }

    private synchronized JsonObject approve(Long caller, List<Long> ids) throws ApiError {
        for (long id : ids) {
            pending(caller, id);
        }
        for (long id : ids) {
            JsonObject request = requests.get(id);
            request.addProperty("folder", "COMPLETED");
            request.addProperty("state", "APPROVED");
            workflow(request, caller, "VISTOBUENO", null);
        }
        return new JsonObject();
    }

    private synchronized JsonObject reject(Long caller, List<Long> ids, String message, Long reasonId) throws ApiError {
        String reason = null;
        for (JsonElement r : seed.getAsJsonArray("rejectReasons")) {
            if (reasonId != null && r.getAsJsonObject().get("id").getAsLong() == reasonId) {
                reason = str(r.getAsJsonObject(), "reason");
            }
        }
        if (reason == null) {
            throw new ApiError(400, 6, "Unknown reject reason");
        }
        for (long id : ids) {
            pending(caller, id);
        }
        for (long id : ids) {
            JsonObject request = requests.get(id);
            request.addProperty("folder", "COMPLETED");
            request.addProperty("state", "REJECTED");
            request.addProperty("rejectComment", message);
            workflow(request, caller, "DEVUELTO", reason);
        }
        return new JsonObject();
    }

    private synchronized void markSigned(Long caller, long requestId, String method, String signatureId) throws ApiError {
        JsonObject request = pending(caller, requestId);
        request.addProperty("folder", "COMPLETED");
        request.addProperty("state", "SIGNED");
        request.addProperty("signedWith", method);
        request.addProperty("signatureId", signatureId);
        workflow(request, caller, "FIRMADO", null);
    }

    // ---- platform signing, seen from the inbox

    private synchronized JsonArray prepareTemporal(Long caller, List<Long> ids) throws ApiError {
        JsonArray temporal = new JsonArray();
        for (long id : ids) {
            JsonObject request = pending(caller, id);
            String temporalId = "T" + (++nextId);
            temporalIds.put(temporalId, new long[]{id, caller});
            JsonObject item = new JsonObject();
            item.addProperty("requestId", request.get("id").getAsLong());
            item.addProperty("temporalTalvivanId", temporalId);
            temporal.add(item);
        }
        return temporal;
    }

    /**
     * Whether this PKCS#1 signature is the certificate holder's over the data: it is opened with the certificate's
     * public key, and the digest that its DigestInfo names must be that digest of the data.
     */
    private static boolean signedBy(X509Certificate certificate, byte[] data, byte[] signature) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, certificate.getPublicKey());
            DigestInfo digestInfo = DigestInfo.getInstance(rsa.doFinal(signature));
            String algorithm = DIGESTS.get(digestInfo.getAlgorithmId().getAlgorithm().getId());
            return algorithm != null && MessageDigest.isEqual(digestInfo.getDigest(), MessageDigest.getInstance(algorithm).digest(data));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** The digest algorithms a DigestInfo may name, by object identifier. */
    private static final Map<String, String> DIGESTS = Map.of("1.3.14.3.2.26", "SHA-1",
            "2.16.840.1.101.3.4.2.1", "SHA-256", "2.16.840.1.101.3.4.2.2", "SHA-384", "2.16.840.1.101.3.4.2.3", "SHA-512");

    /** The signature id must come from the platform, for a temporal id of this very request. */
    private void completeSignature(Long caller, long requestId, String signId, String method) throws ApiError {
        String temporalId = signId == null ? null : signatures.get(signId);
        long[] target = temporalId == null ? null : temporalIds.get(temporalId);
        if (target == null || target[0] != requestId || target[1] != caller) {
            throw new ApiError(400, 40, "Signature " + signId + " does not belong to request " + requestId);
        }
        markSigned(caller, requestId, method, signId);
    }

    // ---- web (fortress) signing and login

    private JsonObject prepareFortress(Long caller, List<Long> ids, String returnUrl) throws ApiError {
        for (long id : ids) {
            pending(caller, id);
        }
        String session = UUID.randomUUID().toString();
        JsonObject value = new JsonObject();
        value.addProperty("user", caller);
        value.add("ids", gson.toJsonTree(ids));
        value.addProperty("returnUrl", returnUrl);
        fortressSessions.put(session, value);
        return url(base + "/fortress/sign?session=" + session);
    }

    private JsonObject signFortress(Long caller, List<Long> ids, String code) throws ApiError {
        JsonObject session = code == null ? null : fortressSessions.remove("code:" + code);
        if (session == null || session.get("user").getAsLong() != caller || !session.get("ids").equals(gson.toJsonTree(ids))) {
            throw new ApiError(401, 40, "Authorization code not valid for these requests");
        }
        for (long id : ids) {
            markSigned(caller, id, "fortress", code);
        }
        return new JsonObject();
    }

    private Reply fortress(String method, String page, Map<String, String> query, Map<String, String> form) throws ApiError {
        if (page.equals("login") && method.equals("GET")) {
            String user = query.getOrDefault("user", "");
            return html("<form method='post' action='/fortress/login'><input name='user' value='" + user
                    + "'><input name='password' type='password'><button>Log in</button></form>");
        }
        if (page.equals("login")) {
            JsonObject user = findUser(form.get("user"));
            if (!user.get("password").getAsString().equals(form.get("password"))) {
                return redirect(base + "/fortress/callback?error=access_denied");
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            fortressLoginCodes.put(code, user.get("idUser").getAsLong());
            return redirect(base + "/fortress/callback?code=" + code);
        }
        if (page.equals("sign") && method.equals("GET")) {
            return html("<form method='post' action='/fortress/sign'><input type='hidden' name='session' value='"
                    + query.get("session") + "'><input name='password' type='password'><button>Sign</button></form>");
        }
        if (page.equals("sign")) {
            JsonObject session = fortressSessions.get(form.getOrDefault("session", ""));
            if (session == null) {
                throw new ApiError(404, 40, "No such signing session");
            }
            JsonObject user = users.get(session.get("user").getAsLong());
            String returnUrl = str(session, "returnUrl");
            if (!user.get("password").getAsString().equals(form.get("password"))) {
                return redirect(returnUrl + "?error=access_denied");
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            fortressSessions.remove(form.get("session"));
            fortressSessions.put("code:" + code, session);
            return redirect(returnUrl + "?code=" + code);
        }
        return html("<p>Done</p>");
    }

    private static Reply html(String body) {
        return new Reply(200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply redirect(String location) {
        Reply reply = new Reply(302, "text/plain", new byte[0]);
        reply.headers.put("Location", location);
        return reply;
    }

    // ---- one-time codes and cosign

    private JsonObject prepareOtp(Long caller, List<Long> ids, String channel) throws ApiError {
        for (long id : ids) {
            pending(caller, id);
        }
        String operation = UUID.randomUUID().toString();
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        JsonObject value = new JsonObject();
        value.addProperty("user", caller);
        value.addProperty("code", code);
        value.addProperty("channel", channel);
        value.add("ids", gson.toJsonTree(ids));
        otpOperations.put(operation, value);
        lastOtpOperation = operation;
        System.out.println("[stand-in] one-time code by " + channel + " for operation " + operation + ": " + code);
        JsonObject reply = new JsonObject();
        reply.addProperty("operationCode", operation);
        return reply;
    }

    /** The operation of the last one-time code sent. */
    public String lastOtpOperation() {
        return lastOtpOperation;
    }

    /** The code last sent for this operation (what the user would read in the SMS or e-mail). */
    public String getOtpCode(String operation) {
        JsonObject value = otpOperations.get(operation);
        return value == null ? null : str(value, "code");
    }

    private JsonObject signOtp(Long caller, String operation, String code) throws ApiError {
        JsonObject value = operation == null ? null : otpOperations.get(operation);
        if (value == null || value.get("user").getAsLong() != caller) {
            throw new ApiError(404, 40, "Unknown operation");
        }
        if (code == null || !str(value, "code").equals(code.trim())) {
            throw new ApiError(400, 42, "Wrong one-time code");
        }
        otpOperations.remove(operation);
        for (JsonElement id : value.getAsJsonArray("ids")) {
            markSigned(caller, id.getAsLong(), "otp-" + str(value, "channel"), operation);
        }
        return new JsonObject();
    }

    private JsonObject cosignUser(String userCode, String password) throws ApiError {
        for (JsonObject user : users.values()) {
            if (userCode != null && userCode.equalsIgnoreCase(str(user, "cosignUsername"))
                    && str(user, "cosignPassword") != null && str(user, "cosignPassword").equals(password)) {
                return user;
            }
        }
        throw new ApiError(401, 43, "Wrong manager credentials");
    }

    private JsonObject prepareCosign(String userCode, String password) throws ApiError {
        cosignUser(userCode, password);
        JsonArray certificates = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("cosignCertificates")) {
            if (userCode.equalsIgnoreCase(str(c.getAsJsonObject(), "owner"))) {
                JsonObject certificate = new JsonObject();
                certificate.add("label", c.getAsJsonObject().get("label"));
                certificate.add("code", c.getAsJsonObject().get("code"));
                certificates.add(certificate);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("certificates", certificates);
        return reply;
    }

    private JsonObject signCosign(Long caller, List<Long> ids, String userCode, String password, String certificate, String pin) throws ApiError {
        cosignUser(userCode, password);
        for (JsonElement c : seed.getAsJsonArray("cosignCertificates")) {
            JsonObject held = c.getAsJsonObject();
            if (userCode.equalsIgnoreCase(str(held, "owner")) && str(held, "code").equals(certificate)) {
                if (!str(held, "pin").equals(pin)) {
                    throw new ApiError(400, 44, "Wrong certificate PIN");
                }
                for (long id : ids) {
                    markSigned(caller, id, "cosign", certificate);
                }
                return new JsonObject();
            }
        }
        throw new ApiError(404, 45, "Unknown certificate");
    }

    // ---- files

    private JsonObject findFile(String id) throws ApiError {
        for (JsonObject request : requests.values()) {
            for (String list : new String[]{"signedAttachments", "annexedAttachments"}) {
                for (JsonElement f : request.getAsJsonArray(list)) {
                    if (str(f.getAsJsonObject(), "id").equals(id)) {
                        return f.getAsJsonObject();
                    }
                }
            }
        }
        throw new ApiError(404, 7, "No such file: " + id);
    }

    private Reply file(JsonObject file) {
        byte[] content = Base64.getDecoder().decode(str(file, "content"));
        Reply reply = new Reply(200, "application/octet-stream", content);
        reply.headers.put("Content-Disposition", "attachment; filename=\"" + str(file, "fileName") + "\"");
        return reply;
    }

    private Reply download(String id) throws ApiError {
        return file(findFile(id));
    }

    private byte[] documentOf(String temporalId) throws ApiError {
        long[] target = temporalIds.get(temporalId);
        if (target == null) {
            throw new ApiError(404, 7, "Unknown document " + temporalId);
        }
        JsonObject request = requests.get(target[0]);
        return Base64.getDecoder().decode(str(request.getAsJsonArray("signedAttachments").get(0).getAsJsonObject(), "content"));
    }

    // ------------------------------------------------------------------------ signing platform

    private Reply platform(String path, HttpExchange exchange, String body) throws Exception {
        Map<String, String> form = "GET".equals(exchange.getRequestMethod())
                ? query(exchange.getRequestURI().getRawQuery()) : query(body);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            if (path.endsWith("prepareSignWithPolicy")) {
                checkBasic(auth);
                String id = "D" + (++nextId);
                JsonObject session = new JsonObject();
                session.addProperty("document", form.get("docFile"));
                platformSessions.put("prepared:" + id, session);
                return text(id);
            }
            if (!path.equals("remoteConnector")) {
                throw new ApiError(404, 0, "No such platform path");
            }
            String action = form.get("operationAction");
            if ("BEGIN_AUTHENTICATION_OPENID".equals(action) || "BEGIN_SIGN_OPENID".equals(action)) {
                checkBasic(auth);
                String session = "S" + UUID.randomUUID().toString().replace("-", "");
                JsonObject value = new JsonObject();
                value.addProperty("op", action.startsWith("BEGIN_AUTH") ? "auth" : "sign");
                value.addProperty("documents", form.get("idDocument"));
                value.add("signed", new JsonObject());
                platformSessions.put(session, value);
                return text("sessionID:" + session);
            }
            JsonObject session = platformSessions.get(form.getOrDefault("sessionID", ""));
            if (session == null) {
                throw new ApiError(401, 9, "Unknown session");
            }
            if ("END_AUTHENTICATION_OPENID".equals(action)) {
                return text(holder(Certificates.parse(str(session, "certificate"))));
            }
            if ("END_SIGN_OPENID".equals(action)) {
                StringBuilder ids = new StringBuilder();
                for (String document : str(session, "documents").split(";")) {
                    String signatureId = str(session.getAsJsonObject("signed"), document);
                    if (signatureId == null) {
                        throw new ApiError(409, 10, "Document " + document + " was not signed");
                    }
                    ids.append(ids.length() == 0 ? "" : ";").append(signatureId);
                }
                platformSessions.remove(form.get("sessionID"));
                return text("idSign:" + ids + "\n");
            }
            if ("requestHash".equals(form.get("op"))) {
                checkBasic(auth);
                JsonArray hashes = new JsonArray();
                for (String document : form.get("idDocuments").split(";")) {
                    JsonObject hash = new JsonObject();
                    hash.addProperty("documentId", document);
                    hash.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
                    hash.addProperty("rsaPublicKey", Certificates.toPem(platformCertificate));
                    hash.addProperty("tsaResponse", "");
                    JsonObject page = new JsonObject();
                    page.addProperty("pageHash", hex(sha256(documentOf(document))));
                    page.addProperty("pageNumber", 1);
                    hash.add("pageHash", page);
                    hashes.add(hash);
                }
                JsonObject reply = new JsonObject();
                reply.add("documentHash", hashes);
                return json(reply);
            }
            if (form.containsKey("certificado") && "auth".equals(form.get("op"))) {
                Certificates.parse(form.get("certificado"));
                session.addProperty("certificate", form.get("certificado"));
                return text("OK");
            }
            if (form.containsKey("certificado")) {
                session.addProperty("certificate", form.get("certificado"));
                Certificates.parse(form.get("certificado"));
                String document = form.get("idDocuments");
                return text(Base64.getEncoder().encodeToString(sha256(documentOf(document))));
            }
            if (form.containsKey("signature")) {
                String document = form.get("idDocuments");
                X509Certificate certificate = Certificates.parse(str(session, "certificate"));
                if (!signedBy(certificate, sha256(documentOf(document)), Base64.getDecoder().decode(form.get("signature")))) {
                    throw new ApiError(400, 11, "Signature does not verify against the certificate");
                }
                String signatureId = "SIG" + (++nextId);
                signatures.put(signatureId, document);
                session.getAsJsonObject("signed").addProperty(document, signatureId);
                return text("OK");
            }
            if (form.containsKey("biometrica")) {
                String documents = form.get("idDocuments");
                for (String document : documents.split(";")) {
                    documentOf(document);
                    String signatureId = "SIG" + (++nextId);
                    signatures.put(signatureId, document);
                    session.getAsJsonObject("signed").addProperty(document, signatureId);
                    long[] target = temporalIds.get(document);
                    JsonObject request = requests.get(target[0]);
                    JsonObject handwritten = new JsonObject();
                    handwritten.addProperty("mode", form.get("op"));
                    handwritten.addProperty("image", form.get("firma"));
                    handwritten.addProperty("biometricData", form.get("biometrica"));
                    handwritten.addProperty("positions", form.get("firmas"));
                    handwritten.addProperty("title", form.get("biometricSignatureTitle"));
                    request.add("handwrittenSignature", handwritten);
                }
                return text("OK");
            }
            throw new ApiError(400, 12, "Unknown platform operation");
        } catch (ApiError e) {
            return text("#error#" + e.code + " " + e.getMessage());
        }
    }

    private void checkBasic(String header) throws ApiError {
        JsonObject settings = seed.getAsJsonObject("settings");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (str(settings, "platformUser") + ":" + str(settings, "platformPass")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(header)) {
            throw new ApiError(401, 8, "Application credentials not valid");
        }
    }

    /** The holder's data the platform reads from an authentication certificate. */
    private static String holder(X509Certificate certificate) {
        X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        X500Name issuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
        String serial = rdn(subject, BCStyle.SERIALNUMBER);
        return "name:" + clean(rdn(subject, BCStyle.GIVENNAME) != null ? rdn(subject, BCStyle.GIVENNAME) : rdn(subject, BCStyle.CN))
                + "\nsurname:" + clean(rdn(subject, BCStyle.SURNAME))
                + "\ntitle:" + clean(rdn(subject, BCStyle.T))
                + "\nnumberUserId:" + clean(serial == null ? null : serial.substring(serial.lastIndexOf('-') + 1))
                + "\nemail:" + clean(rdn(subject, BCStyle.EmailAddress))
                + "\nca:" + clean(rdn(issuer, BCStyle.CN))
                + "\ntype:software"
                + "\ncaShort:" + clean(rdn(issuer, BCStyle.O)) + "\n";
    }

    private static String rdn(X500Name name, org.spongycastle.asn1.ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace(":", " ").replace("\n", " ");
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
