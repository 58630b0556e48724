// Stand-in written for this project: the app's OAuth sign-in service (POST /oauth at
// https://auth.labapp.example, https://auth.service.example and http://auth.example). It knows the
// users of GraphQLApi's data (api-data.json, with their passwords), issues a bearer token for a
// known user and password (password grant, client "app"), renews tokens (refresh_token grant) and
// refuses anything else; GraphQLApi checks the bearer tokens it issued.
package standins;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthService {

    /** Seconds a token lives. */
    public static final int TOKEN_LIFETIME = 3600;

    private static final class Grant {
        final String username;
        final long expiresAtMillis;

        Grant(String username, long expiresAtMillis) {
            this.username = username;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    private static final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    public static void register() throws Exception {
        accessTokens.clear();
        refreshTokens.clear();
        StandIns.server(443, true).route("/oauth", AuthService::token);
        StandIns.server(80, false).route("/oauth", AuthService::token);
    }

    static StandInServer.Answer token(StandInServer.Request request) {
        if (!"POST".equals(request.method)) {
            return new StandInServer.Answer(405, error("invalid_request"));
        }
        JsonObject form = parse(request.body);
        if (!"app".equals(text(form, "client_id"))) {
            return new StandInServer.Answer(401, error("invalid_client"));
        }
        String grantType = text(form, "grant_type");
        if ("password".equals(grantType)) {
            String username = text(form, "username");
            String password = GraphQLApi.passwordOf(username);
            if (password == null || !password.equals(text(form, "password"))) {
                return new StandInServer.Answer(401, error("invalid_grant"));
            }
            return new StandInServer.Answer(200, issue(username, TOKEN_LIFETIME));
        }
        if ("refresh_token".equals(grantType)) {
            String username = refreshTokens.remove(String.valueOf(text(form, "refresh_token")));
            if (username == null) {
                return new StandInServer.Answer(401, error("invalid_grant"));
            }
            return new StandInServer.Answer(200, issue(username, TOKEN_LIFETIME));
        }
        return new StandInServer.Answer(400, error("unsupported_grant_type"));
    }

    /** Issues a token pair for the user, valid for the given seconds (0: already expired). */
    public static String issue(String username, int lifetimeSeconds) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Grant(username, System.currentTimeMillis() + lifetimeSeconds * 1000L));
        refreshTokens.put(refresh, username);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("expires_in", lifetimeSeconds);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("scope", "app");
        answer.addProperty("refresh_token", refresh);
        return answer.toString();
    }

    /** The user a valid "Bearer ..." header belongs to; null when missing, unknown or expired. */
    static String userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Grant grant = accessTokens.get(authorization.substring("Bearer ".length()).trim());
        if (grant == null || grant.expiresAtMillis <= System.currentTimeMillis()) {
            return null;
        }
        return grant.username;
    }

    /** The grant as JSON (what the app sends) or as a form (what OAuth clients usually send). */
    private static JsonObject parse(String body) {
        String trimmed = body == null ? "" : body.trim();
        if (trimmed.startsWith("{")) {
            return JsonParser.parseString(trimmed).getAsJsonObject();
        }
        JsonObject form = new JsonObject();
        for (String pair : trimmed.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String error(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", code);
        return answer.toString();
    }
}
