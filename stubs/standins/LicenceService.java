// Stand-in written for this project: the app's licence service on port 1343 (host names
// ms.backend.example, ms.licenses-service.example, licenses.example, ms.example, service.example:
// licences /lb, backup and smart-ring status /gb /gsr, the user's backup uuid /gt, country /gc,
// accepted conditions /gtc, offline edits /uc /ua /ud /utc, data deletion /dd). This stand-in
// always refuses: every request gets HTTP 403, which the app treats like any non-200 answer
// (it logs the error and keeps its own offline state: no licences, no backup, no uuid). It keeps
// what it was sent (server.received). The shop's paths on the same port are OrdersService's.
package standins;

public class LicenceService {

    public static final int PORT = 1343;

    /** The licence service's paths that the app calls. */
    public static final String[] PATHS = {"/lb", "/gb", "/gsr", "/gt", "/gc", "/gtc", "/uc", "/ua", "/ud", "/utc", "/dd"};

    public static StandInServer register() throws Exception {
        StandInServer server = StandIns.server(PORT, false);
        for (String path : PATHS) {
            server.route(path, request -> new StandInServer.Answer(403, "licence refused", "text/plain"));
        }
        return server;
    }
}
