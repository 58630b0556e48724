// Stand-in for the app's servers, written for this project: a plain HTTP(S) server on this
// machine (the JDK's com.sun.net.httpserver) on the port a server of the app uses. The app's
// host names reach it through the test JVM's hosts file (src/test/resources/hosts); https ports
// use the certificate in src/test/resources/standins.p12. Each stand-in registers its paths.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** A request as the stand-in received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** An answer: HTTP status and body. */
    public static class Answer {
        public final int status;
        public final String body;
        public final String contentType;

        public Answer(int status, String body) {
            this(status, body, "application/json");
        }

        public Answer(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    public interface Route {
        Answer answer(Request request) throws Exception;
    }

    private final HttpServer server;
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(int port, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
    }

    public StandInServer route(String pathPrefix, Route route) {
        server.createContext(pathPrefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Request request = new Request(exchange, body);
                received.add(request);
                Answer answer;
                try {
                    answer = route.answer(request);
                } catch (Exception e) {
                    answer = new Answer(500, String.valueOf(e));
                }
                byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", answer.contentType);
                exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
                if (bytes.length > 0) {
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            }
        });
        return this;
    }

    private boolean started;

    public synchronized StandInServer start() {
        if (!started) {
            server.start();
            started = true;
        }
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("/standins.p12")) {
            keyStore.load(in, "standins".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "standins".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
