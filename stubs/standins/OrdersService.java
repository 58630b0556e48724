// Stand-in written for this project: the orders/catalogue service of the shop (services.example
// and orders.example :1342: /c3 catalogue, /o orders) and its Gold package status path on the
// licence port (:1343 /gvs). It serves the catalogue from the app's asset metadata_products_v3.json,
// records each order it is sent, and as a shop it answers unpaid: the Gold package is not
// active, and an order is taken but not paid. Bodies use the protocol's encoding
// (NetworkCommUtils.encryptString/decryptString).
package standins;

import app.analysis.NetworkCommUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrdersService {

    /** The catalogue's data file: the app's own asset. */
    public static String catalogueFile = "src/main/assets/metadata_products_v3.json";
    /** Each order received, as the app sent it (decoded). */
    public static final List<JsonObject> orders = Collections.synchronizedList(new ArrayList<>());

    public static void register() throws Exception {
        StandIns.server(1342, false)
                .route("/c3", request -> {
                    if (!field(request.body, "c").has("username")) return new StandInServer.Answer(400, "");
                    String catalogue = new String(Files.readAllBytes(Paths.get(catalogueFile)), StandardCharsets.UTF_8);
                    return new StandInServer.Answer(200, NetworkCommUtils.encryptString(catalogue));
                })
                .route("/o", request -> {
                    JsonObject order = field(request.body, "r");
                    if (!order.has("order")) return new StandInServer.Answer(400, "");
                    orders.add(order);
                    return new StandInServer.Answer(200, "{\"order\":" + orders.size() + ",\"paid\":false}");
                });
        StandIns.server(1343, false).route("/gvs", request -> {
            field(request.body, "u");
            JsonObject gold = new JsonObject();
            gold.addProperty("vip_status", "{\"vip\":[{\"kind\":\"GOLD\",\"active\":\"false\",\"date\":0}]}");
            return new StandInServer.Answer(200, NetworkCommUtils.encryptString("[" + gold + "]"));
        });
    }

    /** The decoded JSON object in the given field of a request body. */
    static JsonObject field(String body, String name) {
        String encoded = JsonParser.parseString(body).getAsJsonObject().get(name).getAsString();
        return JsonParser.parseString(NetworkCommUtils.decryptString(encoded)).getAsJsonObject();
    }
}
