// Stand-in written for this project: the app's database backup service
// (https://dbm.backup-service.example:1345, SyncDbBackupWithMicroserviceService2 and
// AppConstants.processDeletedResults). It keeps the records it is sent, per user uuid, under
// increasing numeric record tokens, and returns them by page:
//   /pb  {"r": enc({uuid, backup, md5, ...})}             new record  -> enc({"uuid": token})
//   /eb  {"eb": enc({uuid, recordToken, backup, md5})}   edited record -> enc({"recordToken": token})
//   /gbn {"r": enc({uuid, kind, lastOwnedId})}           -> enc({"number": records after lastOwnedId})
//   /gb  {"r": enc({uuid, kind, lastOwnedId})}           -> enc({"md5": md5(backup), "backup": [{record_token, data}]})
//   /db  {"db": enc({uuid, recordToken, kind})}          deleted record -> enc({"recordToken": token})
// Bodies use the app's own encoding (NetworkCommUtils.encryptString/decryptString). A record whose
// md5 does not match its backup is refused with 422; an unknown record with 404.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import app.analysis.NetworkCommUtils;

public class BackupService {

    public static final int PORT = 1345;
    public static final int PAGE_SIZE = 5;

    /** uuid -> (record token -> backup as sent: Base64 of the encrypted record). */
    public static final Map<String, TreeMap<Long, String>> records = new TreeMap<>();
    private static long lastToken = 0;

    public static StandInServer register() throws Exception {
        records.clear();
        lastToken = 0;
        return StandIns.server(PORT, true)
                .route("/pb", request -> {
                    JsonObject r = open(request.body, "r");
                    String backup = r.get("backup").getAsString();
                    if (!md5(backup).equals(r.get("md5").getAsString())) {
                        return new StandInServer.Answer(422, "wrong md5");
                    }
                    long token;
                    synchronized (records) {
                        token = ++lastToken;
                        records.computeIfAbsent(r.get("uuid").getAsString(), k -> new TreeMap<>()).put(token, backup);
                    }
                    return reply("uuid", String.valueOf(token));
                })
                .route("/eb", request -> {
                    JsonObject r = open(request.body, "eb");
                    String backup = r.get("backup").getAsString();
                    if (!md5(backup).equals(r.get("md5").getAsString())) {
                        return new StandInServer.Answer(422, "wrong md5");
                    }
                    TreeMap<Long, String> owned = owned(r);
                    long token = Long.parseLong(r.get("recordToken").getAsString());
                    synchronized (records) {
                        if (!owned.containsKey(token)) {
                            return new StandInServer.Answer(404, "unknown record");
                        }
                        owned.put(token, backup);
                    }
                    return reply("recordToken", String.valueOf(token));
                })
                .route("/db", request -> {
                    JsonObject r = open(request.body, "db");
                    long token = Long.parseLong(r.get("recordToken").getAsString());
                    synchronized (records) {
                        if (owned(r).remove(token) == null) {
                            return new StandInServer.Answer(404, "unknown record");
                        }
                    }
                    return reply("recordToken", String.valueOf(token));
                })
                .route("/gbn", request -> {
                    JsonObject r = open(request.body, "r");
                    JsonObject answer = new JsonObject();
                    synchronized (records) {
                        answer.addProperty("number", after(r).size());
                    }
                    return new StandInServer.Answer(200, NetworkCommUtils.encryptString(answer.toString()));
                })
                .route("/gb", request -> {
                    JsonObject r = open(request.body, "r");
                    JsonArray page = new JsonArray();
                    synchronized (records) {
                        for (Map.Entry<Long, String> record : after(r).entrySet()) {
                            if (page.size() == PAGE_SIZE) {
                                break;
                            }
                            JsonObject element = new JsonObject();
                            element.addProperty("record_token", String.valueOf(record.getKey()));
                            element.addProperty("data", record.getValue());
                            page.add(element);
                        }
                    }
                    JsonObject answer = new JsonObject();
                    answer.addProperty("md5", md5(page.toString()));
                    answer.add("backup", page);
                    return new StandInServer.Answer(200, NetworkCommUtils.encryptString(answer.toString()));
                });
    }

    private static JsonObject open(String body, String key) {
        String encrypted = JsonParser.parseString(body).getAsJsonObject().get(key).getAsString();
        return JsonParser.parseString(NetworkCommUtils.decryptString(encrypted)).getAsJsonObject();
    }

    private static TreeMap<Long, String> owned(JsonObject request) {
        return records.computeIfAbsent(request.get("uuid").getAsString(), k -> new TreeMap<>());
    }

    private static Map<Long, String> after(JsonObject request) {
        long lastOwnedId = Long.parseLong(request.get("lastOwnedId").getAsString());
        return owned(request).tailMap(lastOwnedId, false);
    }

    private static StandInServer.Answer reply(String key, String value) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, value);
        return new StandInServer.Answer(200, NetworkCommUtils.encryptString(answer.toString()));
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
