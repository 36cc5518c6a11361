// Stand-in for the breadcrumb sync server, which can't be had here: an HTTPS server on this
// machine (127.0.0.1) with a self-signed certificate made when it starts, written to
// <dir>/sync-standin.p12 (password "changeit") so that a client can trust it by a setting.
// It takes the service's POST {p_company_id, p_points: [{id, ...}]}: 401 unless the bearer token
// is the one it was started with, 400 for a body not of that shape, else it stores each point by
// id (a repeat is stored once), prints what it stored and answers 200.
// Run: ./start sync-server TOKEN [PORT [DIR]]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServerStandIn {
    public static final String PASSWORD = "changeit";
    public final Map<String, JSONObject> points = new LinkedHashMap<>();
    public final Path keyStore;
    public final KeyStore keys = KeyStore.getInstance("PKCS12");
    private final String token;
    public final HttpsServer server;

    public static void main(String[] args) throws Exception {
        SyncServerStandIn s = new SyncServerStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8443,
                Paths.get(args.length > 2 ? args[2] : "target/sync"));
        System.out.println("sync stand-in: https://localhost:" + s.port() + "/ trust store " + s.keyStore);
    }

    public SyncServerStandIn(String token, int port, Path dir) throws Exception {
        this.token = token;
        Files.createDirectories(dir);
        keyStore = dir.resolve("sync-standin.p12");
        Files.deleteIfExists(keyStore);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "sync", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"error\":\"bad token\"}";
        } else {
            try {
                JSONObject request = new JSONObject(body);
                request.getString("p_company_id");
                JSONArray received = request.getJSONArray("p_points");
                for (int i = 0; i < received.length(); i++) received.getJSONObject(i).getString("id");
                int stored = 0;
                synchronized (points) {
                    for (int i = 0; i < received.length(); i++) {
                        JSONObject point = received.getJSONObject(i);
                        if (points.putIfAbsent(point.getString("id"), point) == null) {
                            stored++;
                            System.out.println("{\"stored\":" + point + "}");
                        }
                    }
                }
                status = 200;
                answer = "{\"stored\":" + stored + "}";
            } catch (JSONException e) {
                status = 400;
                answer = "{\"error\":\"bad body\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
