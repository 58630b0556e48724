// Stand-in written for this project: the app's GraphQL API (POST /graphql/ at http://api.example,
// https://api.labapp.example and https://api.service.example). It keeps users and calibrations,
// seeded from stubs/standins/api-data.json, and answers the operations the app sends (Apollo
// request JSON: query, operationName, variables) from them: users(username), calibrations,
// insertUser(user) and updateUser(username, user). Every operation but the sign-up (insertUser)
// needs a bearer token issued by AuthService; a missing or expired one is answered 401.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphQLApi {

    /** The seed data; -Dstandins.apiData=<file> points elsewhere. */
    static final String DATA_FILE = System.getProperty("standins.apiData", "stubs/standins/api-data.json");

    /** Users by username (with their passwords, which no answer carries). */
    private static final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private static final List<JsonObject> calibrations = new CopyOnWriteArrayList<>();
    private static int lastUserId;

    /** The root field of an operation: the first name after the operation's opening brace. */
    private static final Pattern ROOT_FIELD = Pattern.compile("\\{\\s*([A-Za-z_][A-Za-z0-9_]*)");

    public static void register() throws Exception {
        load();
        StandIns.server(443, true).route("/graphql", GraphQLApi::answer);
        StandIns.server(80, false).route("/graphql", GraphQLApi::answer);
    }

    static synchronized void load() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(DATA_FILE).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        users.clear();
        calibrations.clear();
        lastUserId = 1000;
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
            lastUserId++;
        }
        for (JsonElement calibration : data.getAsJsonArray("calibrations")) {
            calibrations.add(calibration.getAsJsonObject());
        }
    }

    static String passwordOf(String username) {
        JsonObject user = username == null ? null : users.get(username);
        return user == null || !user.has("password") ? null : user.get("password").getAsString();
    }

    /** The user as the API stores it (null when unknown): id, names, username, email, role. */
    public static JsonObject user(String username) {
        JsonObject user = users.get(username);
        return user == null ? null : userFields(user);
    }

    static StandInServer.Answer answer(StandInServer.Request request) {
        JsonObject operation = JsonParser.parseString(request.body).getAsJsonObject();
        JsonObject variables = operation.has("variables") && operation.get("variables").isJsonObject()
                ? operation.getAsJsonObject("variables") : new JsonObject();
        // In this stub only the first root field after the first opening brace is answered, and
        // operationName is never read; a GraphQL server executes every root field of the selected
        // operation.
        Matcher root = ROOT_FIELD.matcher(operation.get("query").getAsString());
        String field = root.find() ? root.group(1) : "";

        String caller = AuthService.userOf(request.header("Authorization"));
        if (caller == null && !"insertUser".equals(field)) {
            return new StandInServer.Answer(401, errors("unauthorized: missing or expired token"));
        }
        JsonObject data = new JsonObject();
        switch (field) {
            case "users": {
                JsonArray list = new JsonArray();
                String username = text(variables, "username");
                for (JsonObject user : users.values()) {
                    if (username == null || username.equals(user.get("username").getAsString())) {
                        list.add(userFields(user));
                    }
                }
                data.add("users", list);
                return ok(data);
            }
            case "calibrations": {
                JsonArray list = new JsonArray();
                for (JsonObject calibration : calibrations) {
                    JsonObject item = calibration.deepCopy();
                    item.addProperty("__typename", "Calibration");
                    list.add(item);
                }
                data.add("calibrations", list);
                return ok(data);
            }
            case "insertUser":
                return insertUser(variables);
            case "updateUser":
                return updateUser(caller, variables);
            default:
                return new StandInServer.Answer(400, errors("unknown field " + field));
        }
    }

    private static synchronized StandInServer.Answer insertUser(JsonObject variables) {
        String username = text(variables, "username");
        if (username == null || text(variables, "email") == null) {
            return new StandInServer.Answer(200, errors("username and email are required", "insertUser"));
        }
        if (users.containsKey(username)) {
            return new StandInServer.Answer(200, errors("username already taken", "insertUser"));
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", "u-" + (++lastUserId));
        for (String name : new String[]{"username", "firstName", "lastName", "email", "role"}) {
            user.addProperty(name, text(variables, name));
        }
        users.put(username, user);
        JsonObject data = new JsonObject();
        data.add("insertUser", userFields(user));
        return ok(data);
    }

    private static synchronized StandInServer.Answer updateUser(String caller, JsonObject variables) {
        String username = text(variables, "username");
        JsonObject user = username == null ? null : users.get(username);
        if (user == null || !username.equals(caller)) {
            return new StandInServer.Answer(200, errors("no such user for this token", "updateUser"));
        }
        for (String name : new String[]{"firstName", "lastName"}) {
            if (variables.has(name)) {
                user.add(name, variables.get(name));
            }
        }
        JsonObject data = new JsonObject();
        data.add("updateUser", userFields(user));
        return ok(data);
    }

    /**
     * In this stub each user comes back with these same six fields plus __typename, whatever the
     * query's selection set asks for, and 858 likewise copies every stored calibration field; a
     * GraphQL server returns only the fields the query selects.
     */
    private static JsonObject userFields(JsonObject user) {
        JsonObject fields = new JsonObject();
        fields.addProperty("__typename", "User");
        for (String name : new String[]{"id", "firstName", "lastName", "username", "email", "role"}) {
            fields.add(name, user.has(name) ? user.get(name) : JsonNull.INSTANCE);
        }
        return fields;
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static StandInServer.Answer ok(JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return new StandInServer.Answer(200, body.toString());
    }

    /** A GraphQL error answer; with a field, that field is null in the data. */
    private static String errors(String message, String... nullField) {
        JsonObject body = new JsonObject();
        if (nullField.length > 0) {
            JsonObject data = new JsonObject();
            data.add(nullField[0], JsonNull.INSTANCE);
            body.add("data", data);
        }
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray list = new JsonArray();
        list.add(error);
        body.add("errors", list);
        return body.toString();
    }
}
