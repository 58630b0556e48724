// Stand-in written for this project: the "suggest to a friend" service (share.service.example
// :1341 /r). It records each suggestion it is sent (decoded with the protocol's
// NetworkCommUtils.decryptString) and answers 422, as the app expects, when the friend's e-mail
// is not an address.
package standins;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareService {

    /** Each suggestion received, decoded. */
    public static final List<JsonObject> suggestions = Collections.synchronizedList(new ArrayList<>());

    public static void register() throws Exception {
        StandIns.server(1341, false).route("/r", request -> {
            JsonObject suggestion = OrdersService.field(request.body, "r");
            if (!suggestion.has("friendEmail") || !suggestion.get("friendEmail").getAsString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return new StandInServer.Answer(422, "");
            }
            suggestions.add(suggestion);
            return new StandInServer.Answer(200, "{\"sent\":" + suggestions.size() + "}");
        });
    }
}
