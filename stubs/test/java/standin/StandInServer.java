package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in, not part of the app: the one HTTPS server on 127.0.0.1:443 that answers for the
 * outside hosts the app calls (its backend, the Play Store details page). The test JVM resolves
 * those names to this machine with -Djdk.net.hosts.file=src/test/hosts and trusts the certificate
 * that android-build.sh makes (target/stand-in.p12). Requests are handed to the handler
 * registered for their Host header.
 */
public final class StandInServer {
    private static HttpsServer server;
    private static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();

    private StandInServer() {}

    /** Starts the server once for this JVM and serves {@code host} with {@code handler}. */
    public static synchronized void serve(String host, HttpHandler handler) throws Exception {
        hosts.put(host, handler);
        if (server != null) return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // inside Robolectric "TLS" is Conscrypt's; the JDK's SunJSSE breaks the handshake there
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            String name = ex.getRequestHeaders().getFirst("Host");
            HttpHandler h = name == null ? null : hosts.get(name.replaceFirst(":\\d+$", ""));
            if (h == null) send(ex, 404, "text/plain", "no such host");
            else h.handle(ex);
        });
        server.start();
    }

    public static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }
}
