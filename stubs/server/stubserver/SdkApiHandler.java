package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the SDK's API server (com.peldavel.jitsdk.helper.Constants.API_URL), served under
 * /api/. Every method com.peldavel.jitsdk.Api calls, answered in Api's envelope
 * {"ErrorCode", "Result", "Message"} and computed from stubserver/sdk.json (users, fixed tokens,
 * apps with their files, tags, notifications). Passwords and social tokens are checked, bearer
 * tokens are issued with the data's TTL and checked (unknown or expired: HTTP 401, ErrorCode 401).
 * Tag errors use the codes the scanners handle: 2 unknown tag, 3 tag not active yet, 5 private
 * tag. What is posted (push tokens, opened notifications, sign-ups, profile fields, scanned tags)
 * is kept in memory for the life of the process; the static getters let tests read it.
 */
public class SdkApiHandler implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static JsonObject data;
    private static final Map<String, String> tokenEmail = new HashMap<>();
    private static final Map<String, Instant> tokenExpiry = new HashMap<>();
    private static final Map<String, String> pushTokens = new HashMap<>();
    private static final Set<Integer> openedNotifications = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();

    public SdkApiHandler() {
        load();
    }

    private static synchronized void load() {
        if (data != null) {
            return;
        }
        try (InputStream in = SdkApiHandler.class.getResourceAsStream("/stubserver/sdk.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stubserver/sdk.json", e);
        }
        for (JsonElement t : data.getAsJsonArray("Tokens")) {
            JsonObject token = t.getAsJsonObject();
            tokenEmail.put(token.get("Token").getAsString(), token.get("Email").getAsString());
            tokenExpiry.put(token.get("Token").getAsString(), Instant.parse(token.get("ExpiresAt").getAsString()));
        }
    }

    /** The push token last posted for a user, or null. */
    public static synchronized String getPushToken(String email) {
        return pushTokens.get(email);
    }

    /** The notification ids marked as opened so far. */
    public static synchronized Set<Integer> getOpenedNotifications() {
        return new HashSet<>(openedNotifications);
    }

    /** The activation code a user would have been sent, or null. */
    public static synchronized String getActivationCode(String email) {
        JsonObject user = user(email);
        return user == null || !user.has("ActivationCode") ? null : user.get("ActivationCode").getAsString();
    }

    /** True when the data names this file (a file of an app, a cover or an adv banner). */
    static synchronized boolean isKnownFile(String name) {
        load();
        for (JsonElement a : data.getAsJsonArray("Apps")) {
            JsonObject app = a.getAsJsonObject();
            if (name.equals(app.get("CoverFilename").getAsString()) || name.equals(app.get("AdvFilename").getAsString())) {
                return true;
            }
            for (JsonElement f : app.getAsJsonArray("Files")) {
                if (name.equals(f.getAsJsonObject().get("Filename").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (method.startsWith("html/")) {
            // Under /api/html/ every method gets what a failing proxy in front of the API sends.
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(502, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        Answer answer;
        synchronized (SdkApiHandler.class) {
            try {
                JsonElement json = body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
                answer = answer(method, json, exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders().getFirst("Authorization"), base);
            } catch (RuntimeException e) {
                answer = new Answer(400, 400, JsonNull.INSTANCE, "Richiesta non valida");
            }
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("ErrorCode", answer.errorCode);
        envelope.add("Result", answer.result);
        envelope.addProperty("Message", answer.message);
        byte[] bytes = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Answer {
        final int status;
        final int errorCode;
        final JsonElement result;
        final String message;

        Answer(int status, int errorCode, JsonElement result, String message) {
            this.status = status;
            this.errorCode = errorCode;
            this.result = result;
            this.message = message;
        }
    }

    private static Answer ok(JsonElement result) {
        return new Answer(200, 0, result, "");
    }

    private static Answer ok(String result) {
        return ok(new JsonPrimitive(result));
    }

    private static Answer error(int errorCode, String message) {
        return new Answer(200, errorCode, JsonNull.INSTANCE, message);
    }

    private static Answer unauthorized() {
        return new Answer(401, 401, JsonNull.INSTANCE, "Sessione scaduta, accedi di nuovo");
    }

    private static Answer answer(String method, JsonElement json, String query, String authorization, String base) {
        if (method.startsWith("empty/")) {
            // Under /api/empty/ every method succeeds with an empty Result.
            return ok("");
        }
        if (method.startsWith("notification/getnotificationcontent2/")) {
            JsonObject user = authorized(authorization);
            return user == null ? unauthorized() : notificationContent(user, method.substring(method.lastIndexOf('/') + 1), base);
        }
        switch (method) {
            case "user/hasuser":
                return ok(String.valueOf(user(string(json, "email")) != null));
            case "user/signinyc":
            case "user/signinwebtic": {
                JsonObject user = user(string(json, "email"));
                if (user == null || !user.get("Password").getAsString().equals(string(json, "password"))) {
                    return error(1, "Email o password non corretti");
                }
                return signedIn(user, json);
            }
            case "user/signingoogle2":
                return social(userWith("GoogleToken", string(json, "idtoken")), json, "Google");
            case "user/signinfacebook2":
                return social(userWith("FacebookToken", string(json, "idtoken")), json, "Facebook");
            case "user/signinwebticgoogle":
                return social(matches(user(string(json, "email")), "GoogleToken", string(json, "token")), json, "Google");
            case "user/signinwebticfacebook":
                return social(matches(user(string(json, "email")), "FacebookToken", string(json, "token")), json, "Facebook");
            case "user/signupyc":
                return signup(json);
            case "user/sendemailresetpassword2":
                return user(text(json)) == null ? error(1, "Utente non trovato") : ok("true");
            case "user/activate":
                return activate(json);
            case "user/resendactivationcode": {
                JsonObject user = user(string(json, "email"));
                if (user == null) {
                    return error(1, "Utente non trovato");
                }
                user.addProperty("ActivationCode", newActivationCode());
                return ok("true");
            }
            case "user/refreshtoken2": {
                // A token this server issued may be refreshed even once expired.
                String email = tokenEmail.get(text(json));
                return email == null ? new Answer(401, 401, JsonNull.INSTANCE, "Sessione non valida, accedi di nuovo") : ok(issueToken(email));
            }
            case "user/updatefirebasetoken2": {
                JsonObject user = authorized(authorization);
                if (user == null) {
                    return unauthorized();
                }
                pushTokens.put(user.get("Email").getAsString(), string(json, "token"));
                return ok("true");
            }
            case "user/getuserproperties": {
                JsonObject user = authorized(authorization);
                return user == null ? unauthorized() : ok(properties(user, base));
            }
            case "notification/setnotificationopened": {
                JsonObject user = authorized(authorization);
                if (user == null) {
                    return unauthorized();
                }
                for (JsonElement id : json.getAsJsonArray()) {
                    if (notification(user, id.getAsInt()) != null) {
                        openedNotifications.add(id.getAsInt());
                    }
                }
                return ok("true");
            }
            case "app/getapps/": {
                JsonObject user = authorized(authorization);
                return user == null ? unauthorized() : appContent(user, tagCode(query), base);
            }
            default:
                return new Answer(404, 404, JsonNull.INSTANCE, "Metodo sconosciuto: " + method);
        }
    }

    //////// USERS AND TOKENS ////////

    /** A body that is a bare JSON string, as Api's "nojson" sends it. */
    private static String text(JsonElement json) {
        return json.isJsonPrimitive() ? json.getAsString() : null;
    }

    private static String string(JsonElement json, String key) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonElement value = json.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject user(String email) {
        if (email == null) {
            return null;
        }
        for (JsonElement u : data.getAsJsonArray("Users")) {
            if (u.getAsJsonObject().get("Email").getAsString().equalsIgnoreCase(email.trim())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject userWith(String key, String token) {
        for (JsonElement u : data.getAsJsonArray("Users")) {
            if (matches(u.getAsJsonObject(), key, token) != null) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject matches(JsonObject user, String key, String token) {
        if (user == null || token == null || !user.has(key) || !user.get(key).getAsString().equals(token)) {
            return null;
        }
        return user;
    }

    private static Answer social(JsonObject user, JsonElement json, String provider) {
        return user == null ? error(1, "Accesso con " + provider + " non riuscito") : signedIn(user, json);
    }

    /** Keeps the profile fields a sign-in may carry, then issues a token. */
    private static Answer signedIn(JsonObject user, JsonElement json) {
        for (String key : new String[]{"birthdate", "gender", "surveys", "promotion"}) {
            if (json.getAsJsonObject().has(key)) {
                user.add(key, json.getAsJsonObject().get(key));
            }
        }
        return ok(issueToken(user.get("Email").getAsString()));
    }

    private static String issueToken(String email) {
        String token = "jit." + UUID.randomUUID();
        tokenEmail.put(token, email);
        tokenExpiry.put(token, Instant.now().plusSeconds(data.get("TokenTtlSeconds").getAsLong()));
        return token;
    }

    /** The user of a valid "Bearer <token>", or null. */
    private static JsonObject authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String token = authorization.substring("Bearer ".length());
        if (!tokenEmail.containsKey(token) || tokenExpiry.get(token).isBefore(Instant.now())) {
            return null;
        }
        return user(tokenEmail.get(token));
    }

    private static Answer signup(JsonElement json) {
        String email = string(json, "email");
        if (email == null || string(json, "password") == null) {
            return error(1, "Email e password sono obbligatorie");
        }
        if (user(email) != null) {
            return error(1, "Utente già registrato");
        }
        JsonObject user = new JsonObject();
        user.addProperty("UserId", data.getAsJsonArray("Users").size() + 1);
        user.addProperty("Email", email.trim());
        user.addProperty("Password", string(json, "password"));
        user.add("Phone", json.getAsJsonObject().get("phonenumber"));
        user.addProperty("Active", false);
        user.addProperty("ActivationCode", newActivationCode());
        user.add("Tags", new JsonArray());
        user.add("Ticketos", new JsonArray());
        data.getAsJsonArray("Users").add(user);
        return signedIn(user, json);
    }

    private static Answer activate(JsonElement json) {
        JsonObject user = user(string(json, "email"));
        if (user == null && string(json, "userid") != null) {
            for (JsonElement u : data.getAsJsonArray("Users")) {
                if (u.getAsJsonObject().get("UserId").getAsString().equals(string(json, "userid"))) {
                    user = u.getAsJsonObject();
                }
            }
        }
        if (user == null || !user.has("ActivationCode") || !user.get("ActivationCode").getAsString().equals(string(json, "code"))) {
            return error(1, "Codice di attivazione non valido");
        }
        user.addProperty("Active", true);
        return ok("true");
    }

    private static String newActivationCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    //////// CONTENT ////////

    private static String tagCode(String query) {
        if (query == null) {
            return "";
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith("tagcode=")) {
                return URLDecoder.decode(pair.substring("tagcode=".length()), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** An app of the data with each file's Url on this server's /files/. */
    private static JsonObject app(int appId, String base) {
        for (JsonElement a : data.getAsJsonArray("Apps")) {
            if (a.getAsJsonObject().get("AppId").getAsInt() == appId) {
                JsonObject app = a.getAsJsonObject().deepCopy();
                for (JsonElement f : app.getAsJsonArray("Files")) {
                    f.getAsJsonObject().addProperty("Url", base + "files/" + f.getAsJsonObject().get("Filename").getAsString());
                }
                return app;
            }
        }
        return null;
    }

    private static JsonObject tag(String code) {
        for (JsonElement t : data.getAsJsonArray("Tags")) {
            if (t.getAsJsonObject().get("Code").getAsString().equals(code)) {
                return t.getAsJsonObject();
            }
        }
        return null;
    }

    /** A tag as the content screen reads it: TagId, PromoCode and its Apps. */
    private static JsonObject tagResult(JsonObject tag, String base) {
        JsonObject result = new JsonObject();
        result.add("TagId", tag.get("TagId"));
        if (tag.has("PromoCode")) {
            result.add("PromoCode", tag.get("PromoCode"));
        }
        JsonArray apps = new JsonArray();
        for (JsonElement id : tag.getAsJsonArray("AppIds")) {
            apps.add(app(id.getAsInt(), base));
        }
        result.add("Apps", apps);
        return result;
    }

    /** A scan: errors 2, 3 and 5 as the scanners expect; a found tag joins the user's contents. */
    private static Answer appContent(JsonObject user, String code, String base) {
        JsonObject tag = tag(code);
        if (tag == null) {
            return error(2, "TAG non riconosciuto");
        }
        if (tag.has("ActiveFrom") && Instant.parse(tag.get("ActiveFrom").getAsString()).isAfter(Instant.now())) {
            return error(3, "TAG non ancora attivo");
        }
        if (tag.has("Private") && tag.get("Private").getAsBoolean()
                && !tag.getAsJsonArray("AllowedEmails").contains(user.get("Email"))) {
            return error(5, "Questo TAG è privato");
        }
        JsonPrimitive tagCode = new JsonPrimitive(code);
        if (!user.getAsJsonArray("Tags").contains(tagCode)) {
            user.getAsJsonArray("Tags").add(tagCode);
        }
        return ok(tagResult(tag, base));
    }

    private static JsonObject notification(JsonObject user, int id) {
        for (JsonElement n : data.getAsJsonArray("Notifications")) {
            JsonObject notification = n.getAsJsonObject();
            if (notification.get("NotificationUserId").getAsInt() == id
                    && notification.get("Email").getAsString().equals(user.get("Email").getAsString())) {
                return notification;
            }
        }
        return null;
    }

    /** The notification's app, in a list, marked with its read state and notification id. */
    private static Answer notificationContent(JsonObject user, String id, String base) {
        JsonObject notification;
        try {
            notification = notification(user, Integer.parseInt(id));
        } catch (NumberFormatException e) {
            notification = null;
        }
        if (notification == null) {
            return error(4, "Notifica non trovata");
        }
        int notificationId = notification.get("NotificationUserId").getAsInt();
        JsonObject app = app(notification.get("AppId").getAsInt(), base);
        app.addProperty("IsNotificationRead", openedNotifications.contains(notificationId));
        JsonArray ids = new JsonArray();
        ids.add(notificationId);
        app.add("NotificationUserIds", ids);
        JsonArray result = new JsonArray();
        result.add(app);
        return ok(result);
    }

    /** My contents: the user's tags, the apps of their notifications and their ticketos. */
    private static JsonObject properties(JsonObject user, String base) {
        JsonArray tags = new JsonArray();
        for (JsonElement code : user.getAsJsonArray("Tags")) {
            JsonObject tag = tag(code.getAsString());
            if (tag != null) {
                tags.add(tagResult(tag, base));
            }
        }
        JsonArray apps = new JsonArray();
        for (JsonElement n : data.getAsJsonArray("Notifications")) {
            if (n.getAsJsonObject().get("Email").getAsString().equals(user.get("Email").getAsString())) {
                apps.add(app(n.getAsJsonObject().get("AppId").getAsInt(), base));
            }
        }
        JsonObject result = new JsonObject();
        result.add("Tags", tags);
        result.add("AppsFromNotification", apps);
        result.add("Ticketos", user.getAsJsonArray("Ticketos").deepCopy());
        return result;
    }
}
