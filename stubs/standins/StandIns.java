// Stand-ins for the app's servers, written for this project (see StandInServer): one server per
// port the app's URLs name, each service registering its own paths. Tests start what they need;
// AppStart (the README's start) starts them all.
package standins;

import java.util.LinkedHashMap;
import java.util.Map;

public class StandIns {

    private static final Map<Integer, StandInServer> servers = new LinkedHashMap<>();

    /** The server on this port, created on first use (https for the app's https URLs). */
    public static synchronized StandInServer server(int port, boolean https) throws Exception {
        StandInServer server = servers.get(port);
        if (server == null) {
            server = new StandInServer(port, https);
            servers.put(port, server);
        }
        return server;
    }

    /** Registers every service (the README's start). */
    public static synchronized void registerAll() throws Exception {
        // ---- services register here ----
        BoardSocket.register();
        OrdersService.register(); ShareService.register(); DocumentsFtpService.register();
        LicenceService.register();
        BackupService.register();
        ReportsBackend.register();
        AuthService.register();
        GraphQLApi.register();
    }

    public static synchronized void startAll() {
        for (StandInServer server : servers.values()) {
            server.start();
        }
    }

    public static synchronized void stopAll() {
        for (StandInServer server : servers.values()) {
            server.stop();
        }
        servers.clear();
        DocumentsFtpService.stop();
        BoardSocket.stop();
    }
}
