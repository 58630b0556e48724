// Stand-in written for this project: the app's diagnostics backend
// (AppConstants.REPORTS_BACKEND_URL, http://reports.backend.example:1344/<type>), to which
// UploadDiagnosticsAndErrorReportsToBackendService uploads the rows of reports_not_uploaded.
// It records every report it is sent (type = the path, body = the report's JSON) and answers 200.
package standins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportsBackend {

    public static final int PORT = 1344;

    /** A report as received: its type and JSON. */
    public static class Report {
        public final String type;
        public final String json;

        Report(String type, String json) {
            this.type = type;
            this.json = json;
        }
    }

    public static final List<Report> reports = Collections.synchronizedList(new ArrayList<>());

    public static StandInServer register() throws Exception {
        reports.clear();
        return StandIns.server(PORT, false).route("/", request -> {
            if (!"POST".equals(request.method)) {
                return new StandInServer.Answer(405, "");
            }
            reports.add(new Report(request.path.substring(1), request.body));
            return new StandInServer.Answer(200, "{\"stored\":true}");
        });
    }
}
